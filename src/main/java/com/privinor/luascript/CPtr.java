/*
 * Wraps a native pointer value held in peer, and compares two wrappers by that value alone, so
 * separate CPtr objects with the same peer count as equal.
 */
package com.privinor.luascript;

public class CPtr {
	
    private long peer;

    protected long getPeer() {
        return peer;
    }
	
	@Override
	public boolean equals(Object other) {
		boolean eq = false;
		if (other == null)
			eq = false;
		else if ( other == this )
			eq = true;
		else {
			Class<? extends Object> otherClass = other.getClass( );
			
			// The class must match exactly, so an instance of a CPtr subclass never equals a CPtr,
			// even with the same peer.
			if (CPtr.class == otherClass)
			{
				if (peer == ((CPtr)other).peer)
					eq = true;
				else
					eq = false;
			}
			else
				eq = false;
		}
		
		return eq;
	}

	CPtr() {
	}
}
