/*
 * Exposes the kernel's output stream and its control calls as JNI methods; the constructor opens
 * the stream named by fileNum through init, and the static block loads the JNI library before any
 * native call.
 */
package fr.brinevo.trip;

import java.io.IOException;
import java.io.InputStream;

public class NativeInputStream extends InputStream {

	/**
	 * Stream numbers passed to init; MainActivity opens STDOUT.
	 */
	public static final int STDOUT = 1;
	public static final int STDERR = 2;

	public NativeInputStream(int fileNum) throws IOException {
		init(fileNum);
	}

	public native void    setrendertype(int type);
	public native String  readline() throws IOException;
	public native int     read() throws IOException;
	public native void    close() throws IOException;
	private native void   init(int fileNum) throws IOException;
	public native void    initrip(String nameapp,String tmpdir,int renderer) throws Exception;
	public native String  run(String txt, String lang) throws IOException;
	public native String[][] inspect();

	static {
		System.loadLibrary("fr_brinevo_trip_NativeInputStream");
	}
}
