import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing service's client, which is not rebuilt here. It sends nothing,
 * reads no resource and answers unpaid: send returns false. Only a test's own call may set
 * paid, to make it answer as a paid service would.
 */
public class PackLoader {
	static boolean paid = false;

	public PackLoader(MIDlet midlet, String path) {
	}

	/**
	 * Would send the text message of this step; returns whether it was paid.
	 */
	public boolean send(int step, boolean confirm) {
		return paid;
	}
}
