/*
 * Wraps a native-side message record as a Java object that holds only a Seq reference number. Each
 * of its two numbers and two strings is read and written through native getters and setters.
 * Equality, hashing and the text form all fetch fresh values through those getters on every call,
 * so a wrapper's identity in a hash set shifts if a setter changes a field after insertion.
 */
package jaltenix;

import go.Seq;

import java.util.Arrays;

public final class EnhancedMessage implements Seq.Proxy {
	static { Jaltenix.touch(); }
	
	/**
	 * Seq handle for the native record; final, and the only field stored in Java.
	 */
	private final int refnum;
	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}
	
	/**
	 * Used when the record already exists natively; tracking registers this wrapper so the record
	 * stays referenced while the wrapper is alive.
	 */
	EnhancedMessage(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
	
	public EnhancedMessage() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
	
	private static native int __New();
	
	
	// property EnhancedMessage.ID
	public final native long getID();
	public final native void setID(long v);
	
	// property EnhancedMessage.LocalIndex
	public final native long getLocalIndex();
	public final native void setLocalIndex(long v);
	
	// property EnhancedMessage.ContentHash
	public final native String getContentHash();
	public final native void setContentHash(String v);
	
	// property EnhancedMessage.ContactImage
	public final native String getContactImage();
	public final native void setContactImage(String v);
	
	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof EnhancedMessage)) {
			return false;
		}
		EnhancedMessage that = (EnhancedMessage)o;
		
		
		// Both numeric fields are compared as primitive longs and checked first, before any string
		// is fetched.
		if (this.getID() != that.getID()) {
			return false;
		}
		if (this.getLocalIndex() != that.getLocalIndex()) {
			return false;
		}
		// Strings are compared null-aware: two nulls match, but null against an empty string does
		// not, and a non-null value uses String.equals.
		String thisContentHash = this.getContentHash();
		String thatContentHash = that.getContentHash();
		if (thisContentHash == null) {
			if (thatContentHash != null) {
				return false;
			}
		} else if (!thisContentHash.equals(thatContentHash)) {
			return false;
		}
		String thisContactImage = this.getContactImage();
		String thatContactImage = that.getContactImage();
		if (thisContactImage == null) {
			if (thatContactImage != null) {
				return false;
			}
		} else if (!thisContactImage.equals(thatContactImage)) {
			return false;
		}
		return true;
	}
	@Override public int hashCode() {
		// Arrays.hashCode accepts null elements and hashes them as 0, so a null content hash or
		// contact image is allowed here.
		return Arrays.hashCode(new Object[] {
			Long.valueOf(getID()), 
				Long.valueOf(getLocalIndex()), 
				getContentHash(), 
				getContactImage(), 
			});
	}
	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("EnhancedMessage").append("{");
		b.append("ID:").append(getID()).append(",");
		b.append("LocalIndex:").append(getLocalIndex()).append(",");
		// StringBuilder.append writes a null string as the four letters null, so a missing value
		// is indistinguishable in the output from that literal text.
		b.append("ContentHash:").append(getContentHash()).append(",");
		b.append("ContactImage:").append(getContactImage()).append(",");
		return b.append("}").toString();
	}
}
