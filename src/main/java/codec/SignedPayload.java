package codec;

import encoding.ObjectIdentifier;

import java.io.IOException;
import java.io.Serializable;

import structure.Entry;
import structure.EntryLookup;
import structure.PayloadInfo;
import structure.PayloadStructure;
import summary.Summary;

public class SignedPayload implements Serializable {

  public transient PayloadStructure payload;
  public transient EntryLookup lookup;

  /**
   * Parse failures raised as ClassCastException or IllegalArgumentException become
   * MalformedDataException, with the original kept as cause. Other IOExceptions pass through
   * unchanged.
   */
  public static PayloadStructure parsePayload(byte data[]) throws IOException {
    try {
      return PayloadStructure.from(ContentUtils.parseContent(data));
    } catch (ClassCastException ex) {
      throw new MalformedDataException("malformed data: "+ex.getMessage(), ex);
    } catch (IllegalArgumentException ex) {
      throw new MalformedDataException("malformed data: "+ex.getMessage(), ex);
    }
  }





  /**
   * Create instance from given data bytes.
   *
   * @param data holds serialized form
   */
  public SignedPayload(byte data[]) throws IOException {
    this(parsePayload(data));
  }

  /**
   * Get payload instance.
   *
   * @return payload instance.
   */
  public PayloadStructure getPayload() {
    return payload;
  }

  /**
   * Create instance from given payload.
   *
   * @param payload payload instance
   */
  public SignedPayload(PayloadStructure payload) {
    bindPayload(payload);
  }

  /**
   * Look up the entry for the given identifier.
   *
   * @param fid identifier of entry to look for
   * @return entry or <code>null</code> if there is none
   */
  public Entry findEntry(ObjectIdentifier fid) {
    // lookup is transient, so default deserialization leaves it null, and this returns null until
    // bindPayload runs again.
    if (lookup != null) {
      return lookup.find(fid);
    }
    return null;
  }

  /** Retrieve content summary data. */
  public Summary getSummary() {
    return Summary.from(payload.getSummaryData());
  }

  /** retrieve content descriptor. */
  public PayloadInfo getInfo() {
    return payload.getInfo();
  }

  /**
   * payload must be non-null, because getEntries is called on it. lookup is rebuilt here so both
   * fields describe the same payload.
   */
  public final void bindPayload(PayloadStructure payload) {
    this.payload=payload;
    this.lookup=this.payload.getEntries().toLookup();
  }








  /**
   * Equality and hash use only payload; lookup is derived from it.
   */
  @Override
  public boolean equals(Object o) {
    if (o==this) {
      return true;
    }
    if (!(o instanceof SignedPayload)) {
      return false;
    }
    SignedPayload other=(SignedPayload)o;
    return payload.equals(other.payload);

  }

  @Override
  public int hashCode() {
    return payload.hashCode();
  }

}
