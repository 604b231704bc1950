// Stand-in for the binding's runtime class: loads the core and keeps its reference counts.
package go;

import java.lang.ref.Cleaner;

public final class Seq {
	static { System.loadLibrary("gojni"); }
	
	private static final Cleaner cleaner = Cleaner.create();
	
	public interface Proxy { int incRefnum(); }
	
	public static void touch() {}
	
	public static void incGoRef(int refnum, Proxy proxy) { add(refnum, 1); }
	
	public static void trackGoRef(int refnum, Proxy proxy) { cleaner.register(proxy, () -> add(refnum, -1)); }
	
	private static native void add(int refnum, int by);
}
