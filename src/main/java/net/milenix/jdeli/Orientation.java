/*
 * Maps orientation codes 1 to 8 to a rotation angle and a mirrored flag, and steps between them by
 * ordinal arithmetic, so the order of the declarations is part of the behaviour.
 */
package net.milenix.jdeli;

public enum Orientation {
    /**
     * Each unflipped constant sits at an even ordinal with its flipped twin right after it, and
     * each two-ordinal step adds 90 degrees.
     */
    normal(1,0),
    normalFlipped(2,0),   
    right(8,90),
    rightFlipped(7,90),
    upsideDown(3,180),
    upsideDownFlipped(4,180),
    left(6,-90),
    leftFlipped(5,-90);

    private int value;
    private int angle;
    private Orientation(int value, int angle) {
        this.value=value;
        this.angle=angle;
    }
   
    public int getValue() {
        return value;
    }

	public int getAngle() {
		return angle;
	}

	private static int mod(int num, int den) {
    	// Gives a non-negative remainder, so previous on normal computes mod(-2, 8) = 6, which is
    	// left.
    	int m = num % den;
    	if(m < 0) {
    		m = den + m; 
    	}
    	return m;
    }

    public Orientation next() {
        int ordinal = mod(ordinal()+2, values().length);
        return values()[ordinal];
    }
    
    public Orientation previous() {
    	 int ordinal = mod(ordinal()-2, values().length);
         return values()[ordinal];
    }

	public boolean isFlipped() {
		return ordinal() % 2 != 0;
	}

    public boolean isRotated() {
        return this==left || this==leftFlipped || this==right || this==rightFlipped;
    }

	public Orientation flipped() {
		return isFlipped() ? Orientation.values()[ordinal()-1] : Orientation.values()[ordinal()+1];
	}
	
	public static Orientation fromValue(int value) {
		for(Orientation o: Orientation.values()) {
			if(o.getValue()==value) {
				return o;
			}
		}
		// A code outside 1 to 8 returns null.
		return null;
	}
	
	public static Orientation fromName(String name) {
		return name!=null ? Orientation.valueOf(name) :  normal;
	}
}
