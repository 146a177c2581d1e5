/*
 * Parameter spec that stores bytes produced by HexUtil.toBytes from a string, plus optional extra
 * bytes copied through ByteUtil.copy. A static table maps five identifier constants to
 * parameter-set names. The identifier constructor resolves a name through oidName and feeds that
 * name to the string constructor.
 */
package crypto;

import identifier.ObjectIdentifier;

import oidsets.OidConstants;
import paramsets.ParamConstants;
import arrays.ByteUtil;
import hex.HexUtil;

import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

public class OidParameterSpec
implements AlgorithmParameterSpec {
    public byte[] extraBytes = null;
    public byte[] oidBytes = null;
    public static Map oidNames;
    static {
        oidNames = new HashMap();
        oidNames.put(OidConstants.paramSetEA, "E-A");
        oidNames.put(OidConstants.paramSetEB, "E-B");
        oidNames.put(OidConstants.paramSetEC, "E-C");
        oidNames.put(OidConstants.paramSetED, "E-D");
        oidNames.put(ParamConstants.paramSetZ, "Param-Z");
    }

    public OidParameterSpec(String string) {
        this.oidBytes = HexUtil.toBytes(string);
    }

    public OidParameterSpec(ObjectIdentifier objectIdentifier, byte[] bytes) {
        // oidName runs before any field is set, so an unknown identifier throws and no object is
        // built.
        this(OidParameterSpec.oidName(objectIdentifier));
        this.extraBytes = ByteUtil.copy(bytes);
    }

    // Maps a known identifier to its parameter set name
    public static String oidName(ObjectIdentifier objectIdentifier) {
        // The HashMap lookup depends on the identifier's equals and hashCode; any identifier
        // missing from the table throws IllegalArgumentException instead of returning null.
        String string = (String)oidNames.get(objectIdentifier);
        if (string == null) {
            throw new IllegalArgumentException("unknown OID: " + objectIdentifier);
        }
        return string;
    }

}
