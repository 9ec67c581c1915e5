// Stands in for the obfuscated name of jzlib's com.jcraft.jzlib.ZStream (fields and calls passed through to it).
package com.jcraft.jzlib;

public class Rl extends ZStream {
	public byte[] Rr;
	public int Rs;
	public int Rt;
	public byte[] Rv;
	public int Rw;
	public int Rx;
	public String Rz;

	private void in() {
		next_in = Rr;
		next_in_index = Rs;
		avail_in = Rt;
		next_out = Rv;
		next_out_index = Rw;
		avail_out = Rx;
	}

	private int out(int rc) {
		Rr = next_in;
		Rs = next_in_index;
		Rt = avail_in;
		Rv = next_out;
		Rw = next_out_index;
		Rx = avail_out;
		Rz = msg;
		return rc;
	}

	public int Ra() {
		in();
		return out(inflateInit());
	}

	public int Rb(int flush) {
		in();
		return out(inflate(flush));
	}

	public int Rc(int level) {
		in();
		return out(deflateInit(level));
	}

	public int Rd(int flush) {
		in();
		return out(deflate(flush));
	}

	public void Rf() {
		free();
	}
}
