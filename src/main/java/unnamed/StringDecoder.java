/*
 * Returns each string given to decode exactly as passed, with no transformation.
 */
package unnamed;

// Stand-in: the app's strings are hidden and no decoder is written here.
// decode hands its argument back unchanged, so each hidden string is "" at run time.
public class StringDecoder {
	public static String decode(String s) {
		return s;
	}
}
