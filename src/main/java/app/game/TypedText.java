/*
 * Pairs a ByteCharSequence with a byte kind tag, set at construction from either a String or a
 * byte array.
 */
package app.game;

public class TypedText extends ByteCharSequence {
    public byte kind;
    
    public TypedText(String string, byte kind) {
    	super(string);
    	this.kind = kind;
    }
    
    /**
     * Null gives the empty string instead of failing.
     */
    public static String toStringOrEmpty(TypedText self) {
		if (self != null)
			return self.toString();
		return "";
	}
    
    public byte getKind() {
    	return this.kind;
    }

	public TypedText(byte [] array, byte kind) {
		super(array);
		this.kind = kind;
	}
}
