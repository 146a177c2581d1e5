/*
 * Builds a tree of object identifiers from one root, each constant made by calling branch on one
 * declared earlier. Interface fields are static and initialized in textual order, so a constant
 * placed above its parent would read null and fail.
 */
package crypto.oid;

import crypto.asn1.ObjectIdentifier;

public interface OidConstants {
    /**
     * Root of the whole tree; every other constant reaches it through a chain of branch calls.
     */
    ObjectIdentifier rootOid = new ObjectIdentifier("0.4.0.127.0.7");
    /**
     * Adds two arcs in one call; both oidRootArc4 and oidRootArc5 hang off it.
     */
    ObjectIdentifier oidRootArc1 = rootOid.branch("1.1");
    ObjectIdentifier oidRootArc4 = oidRootArc1.branch("4.1");
    
    ObjectIdentifier oidArc4Sub1 = oidRootArc4.branch("1");
    ObjectIdentifier oidArc4Sub2 = oidRootArc4.branch("2");
    ObjectIdentifier oidArc4Sub3 = oidRootArc4.branch("3");
    ObjectIdentifier oidArc4Sub4 = oidRootArc4.branch("4");
    ObjectIdentifier oidArc4Sub5 = oidRootArc4.branch("5");
    ObjectIdentifier oidArc4Sub6 = oidRootArc4.branch("6");
    ObjectIdentifier oidArc4Sub8 = oidRootArc4.branch("8");
    ObjectIdentifier oidArc4Sub9 = oidRootArc4.branch("9");
    ObjectIdentifier oidArc4Sub10 = oidRootArc4.branch("10");
    ObjectIdentifier oidArc4Sub11 = oidRootArc4.branch("11");

    /**
     * Branches straight from the root, not from oidRootArc1.
     */
    ObjectIdentifier oidRootSub1 = rootOid.branch("1");
    ObjectIdentifier oidRootArc5 = oidRootArc1.branch("5.1");

    ObjectIdentifier oidArc5Sub1 = oidRootArc5.branch("1");

    ObjectIdentifier oidArc5Sub1Sub1 = oidArc5Sub1.branch("1");
    ObjectIdentifier oidArc5Sub1Sub2 = oidArc5Sub1.branch("2");
    ObjectIdentifier oidArc5Sub1Sub3 = oidArc5Sub1.branch("3");
    ObjectIdentifier oidArc5Sub1Sub4 = oidArc5Sub1.branch("4");
    ObjectIdentifier oidArc5Sub1Sub5 = oidArc5Sub1.branch("5");
    ObjectIdentifier oidArc5Sub1Sub6 = oidArc5Sub1.branch("6");

    /**
     * Sibling of oidArc5Sub1 under oidRootArc5, with its own four children below.
     */
    ObjectIdentifier oidRootArc5Sub2 = oidRootArc5.branch("2");

    ObjectIdentifier oidRootArc5Sub2Sub1 = oidRootArc5Sub2.branch("1");
    ObjectIdentifier oidRootArc5Sub2Sub2 = oidRootArc5Sub2.branch("2");
    ObjectIdentifier oidRootArc5Sub2Sub3 = oidRootArc5Sub2.branch("3");
    ObjectIdentifier oidRootArc5Sub2Sub4 = oidRootArc5Sub2.branch("4");
}
