package jaltenix;

import static jaltenix.Jaltenix.*;
import static org.junit.Assert.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class JaltenixTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	String path;
	long h;
	
	@Before public void start() {
		shutdownJaltenix();
		assertEquals(0, startJaltenix(path = dir.getRoot().getPath(), "/tor"));
		createProfile("al", "pw");
		importBundle("al", "a");
		h = Long.parseLong(events("Handle").trim());
	}
	
	static String f(String json, String k) { return json.replaceAll(".*?\"" + k + "\":\"?([^\",}]*).*|.*", "$1"); }
	static String events(String k) {
		String all = "", e;
		while (!(e = getAppBusEvent()).isEmpty())
			all += f(e, k) + " ";
		return all;
	}
	
	@Test public void startAndStop() {
		resetTor();
		assertEquals("/tor 2", events("TorPath") + (startJaltenix("", "") + started()));
		shutdownJaltenix();
		assertEquals(0, started());
	}
	
	@Test public void appBus() {
		sendAppEvent("{}");
		sendProfileEvent("al", "1");
		assertEquals("{}{\"Profile\":\"al\",\"Event\":1}", getAppBusEvent() + getAppBusEvent() + getAppBusEvent());
	}
	
	@Test public void debugInfo() {
		long heap = Long.parseLong(f(getDebugInfo(), "HeapInUse"));
		sendAppEvent("x".repeat(1 << 23));
		assertTrue(Long.parseLong(f(getDebugInfo(), "HeapInUse")) > heap + (1 << 23));
	}
	
	@Test public void valueObjects() {
		DebugInfo d = new DebugInfo();
		d.setHeapInUse(2);
		assertEquals("DebugInfo{HeapAllocated:0.0,HeapInUse:2.0,HeapReleased:0.0,SystemMemory:0.0,}", d.toString());
		EnhancedMessage m = new EnhancedMessage(), n = new EnhancedMessage();
		m.setContentHash("h");
		assertNotEquals(n, m);
		n.setContentHash("h");
		assertEquals(m.hashCode(), n.hashCode());
	}
	
	@Test public void profile() {
		setProfileAttribute("al", "k", "v");
		createProfile("bo", "");
		createProfile("al", "");
		assertEquals("vNewProfile ProfileError ", getProfileAttribute("al", "k") + getProfileAttribute("al", "x") + events("Event"));
	}
	
	@Test public void password() {
		changePassword("al", "", "a", "a");
		changePassword("al", "pw", "a", "b");
		deleteProfile("al", "a");
		changePassword("al", "pw", "a", "a");
		deleteProfile("al", "a");
		assertEquals("ProfileError ProfileError ProfileError PasswordChanged ProfileDeleted ", events("Event"));
	}
	
	@Test public void keepProfiles() {
		exportProfile("al", path + "/x");
		createProfile("bo", "");
		shutdownJaltenix();
		startJaltenix(path, "");
		loadProfiles("pw");
		assertEquals(" al a", events("For") + getConversationAttribute("al", h, "address"));
		deleteProfile("al", "pw");
		assertEquals("al", importProfile(path + "/x", "") + importProfile(path + "/x", "pw"));
	}
	
	@Test public void contacts() {
		blockContact("al", h);
		unblockContact("al", h);
		assertEquals("false", getConversationAttribute("al", h, "blocked"));
		deleteContact("al", h);
		assertEquals("", getConversationAttribute("al", h, "address"));
	}
	
	@Test public void groups() {
		createGroup("al", "s", "club");
		assertTrue(sendInvitation("al", h, h + 1).contains("\\\"name\\\":\\\"club"));
	}
	
	@Test public void messages() {
		String a = sendMessage("al", h, "\"\n"), b = sendMessage("al", h, "x"), c = sendMessage("al", h, "x");
		assertTrue(a.contains("\"Body\":\"\\\"\\u000a\""));
		assertEquals(a + "[" + b + "," + c + "]" + b, getMessage("al", h, 0) + getMessagesByContentHash("al", h, f(b, "ContentHash")) + getMessageByID("al", h, Long.parseLong(f(b, "ID"))));
		setMessageAttribute("al", h, 0, 1, "k", "v");
		assertEquals("[" + b.replace("}", ",\"k\":\"v\"}") + "]", getMessages("al", h, 1, 1) + getMessage("al", h, 3));
	}
	
	@Test public void files() throws Exception {
		String key = f(shareFile("al", h, "manifest"), "Body");
		downloadFile("al", h, key, path, "f");
		dir.newFile("f");
		verifyOrResumeDownload("al", h, "manifest");
		assertEquals("false true ", events("Complete"));
	}
	
	@Test public void servers() {
		createServer("s1", "", true);
		createServer("s2", "", false);
		launchServer("s1");
		stopServers();
		assertEquals("false false true false false ", events("running"));
		deleteServer("al", "s1");
		loadServers("");
		assertEquals("s1 s2 ", events("For"));
	}
}
