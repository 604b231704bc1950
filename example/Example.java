/*
 * Starts the library on the directory in the first argument, creates a profile, imports a contact
 * and sends two messages, then restarts and reloads profiles to read a message back.
 */
import static jaltenix.Jaltenix.*;

public class Example {
	public static void main(String[] args) {
		startJaltenix(args[0], "tor");
		createProfile("alice", "secret");
		importBundle("alice", "bob");
		// Takes the contact handle from the digits after Handle in the last drained event.
		long bob = Long.parseLong(events().replaceAll(".*\"Handle\":\"(\\d+).*", "$1"));
		sendMessage("alice", bob, "Hello Bob");
		sendMessage("alice", bob, "How are you?");
		System.out.println(getMessages("alice", bob, 0, 2));
		shutdownJaltenix();
		startJaltenix(args[0], "tor");
		loadProfiles("secret");
		events();
		System.out.println("after a shutdown: " + getMessage("alice", bob, 1));
		shutdownJaltenix();
	}
	
	static String events() {
		String last = "";
		// Drains the bus until it returns an empty string, printing each event.
		for (String e; !(e = getAppBusEvent()).isEmpty(); last = e)
			System.out.println(e);
		return last;
	}
}
