/*
 * Wraps a native-side record of four memory figures as a Java object that holds only an integer
 * reference number. Every property getter and setter is a native call on that record. Equality,
 * hashing and the text form are all built from the current getter values, so two distinct wrappers
 * compare equal when their figures match, and the results change after any setter call.
 */
package jaltenix;

import go.Seq;

import java.util.Arrays;

public final class DebugInfo implements Seq.Proxy {
	static { Jaltenix.touch(); }
	
	/**
	 * Handle the Seq reference tracking uses for this object; it is fixed at construction and is
	 * the only state kept on the Java side.
	 */
	private final int refnum;
	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}
	
	/**
	 * Package-private path for wrapping a record that already exists natively; registering with
	 * Seq.trackGoRef ties that record's lifetime to this wrapper.
	 */
	DebugInfo(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
	
	/**
	 * Allocates a fresh native record through __New first, so refnum is set before the wrapper is
	 * tracked.
	 */
	public DebugInfo() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
	
	private static native int __New();
	
	
	// property DebugInfo.HeapAllocated
	public final native double getHeapAllocated();
	public final native void setHeapAllocated(double v);
	
	// property DebugInfo.HeapInUse
	public final native double getHeapInUse();
	public final native void setHeapInUse(double v);
	
	// property DebugInfo.HeapReleased
	public final native double getHeapReleased();
	public final native void setHeapReleased(double v);
	
	// property DebugInfo.SystemMemory
	public final native double getSystemMemory();
	public final native void setSystemMemory(double v);
	
	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof DebugInfo)) {
			return false;
		}
		DebugInfo that = (DebugInfo)o;
		
		
		// Doubles are compared with !=, so 0.0 and -0.0 count as equal, while a NaN figure never
		// matches, not even against the same object.
		if (this.getHeapAllocated() != that.getHeapAllocated()) {
			return false;
		}
		if (this.getHeapInUse() != that.getHeapInUse()) {
			return false;
		}
		if (this.getHeapReleased() != that.getHeapReleased()) {
			return false;
		}
		if (this.getSystemMemory() != that.getSystemMemory()) {
			return false;
		}
		return true;
	}
	@Override public int hashCode() {
		return Arrays.hashCode(new Object[] {
			Double.valueOf(getHeapAllocated()), 
				Double.valueOf(getHeapInUse()), 
				Double.valueOf(getHeapReleased()), 
				Double.valueOf(getSystemMemory()), 
			});
	}
	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("DebugInfo").append("{");
		b.append("HeapAllocated:").append(getHeapAllocated()).append(",");
		b.append("HeapInUse:").append(getHeapInUse()).append(",");
		b.append("HeapReleased:").append(getHeapReleased()).append(",");
		// Every field, including the last, is followed by a comma, for example
		// DebugInfo{HeapAllocated:1.0,HeapInUse:2.0,HeapReleased:0.0,SystemMemory:4.0,}.
		b.append("SystemMemory:").append(getSystemMemory()).append(",");
		return b.append("}").toString();
	}
}
