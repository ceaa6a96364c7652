package app.landenor.landenor_denki_air_con;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import app.landenor.standin.BackendServer;
import app.landenor.standin.UnitStandIn;

import static org.junit.Assert.assertEquals;

/**
 * The stand-in unit on a LAN of this project's own: a network namespace joined to this host by a veth pair.
 * This host's end (10.77.n.1/24) is the address setting and the phone's Wi-Fi address; the backend stand-in
 * listens there, and the unit stand-in on a port of its own. Only the namespace's end (10.77.n.2, MAC
 * 70:68:79:00:00:01) answers on the app's unit port, forwarding to the stand-in (socat), so the app's ping sweep
 * of that /24 leaves a unit entry in the neighbour table. Needs root, iproute2 and socat.
 */
public class LanRule extends BackendRule {
    private static int made;
    public final UnitStandIn unit;
    /** The unit's address on the LAN. */
    public String unitIp;
    private String ns;
    private Process forwarder;

    public LanRule(UnitStandIn unit) {
        this.unit = unit;
    }

    @Override
    protected void before() throws Throwable {
        long pid = Long.parseLong(new File("/proc/self").getCanonicalFile().getName());
        ns = "lanrule" + pid + "x" + made++;
        String veth = "lr" + ns.substring(7), host;
        try {
            // Runs of other builds on this machine pick their subnets one at a time.
            try (FileChannel file = FileChannel.open(Paths.get("/tmp/landenor-lanrule.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock lock = file.lock()) {
                for (String line : ip("netns", "list").split("\n")) {
                    String name = line.split(" ")[0];
                    // What a run that died left behind: its forwarder and namespace.
                    if (name.matches("lanrule\\d+x\\d+")
                            && !new File("/proc/" + name.substring(7, name.indexOf('x'))).exists()) {
                        removeNamespace(name);
                    }
                }
                String used = ip("-4", "-o", "addr");
                int n = (int) (pid % 254);
                while (used.contains(" 10.77." + (n + 1) + ".")) n = (n + 1) % 254;
                host = "10.77." + (n + 1) + ".1";
                unitIp = "10.77." + (n + 1) + ".2";
                ip("netns", "add", ns);
                ip("link", "add", veth + "h", "type", "veth", "peer", "name", veth + "n", "netns", ns);
                ip("addr", "add", host + "/24", "dev", veth + "h");
                ip("link", "set", veth + "h", "up");
            }
            start(veth, host);
        } catch (Throwable t) {
            after();
            throw t;
        }
    }

    private void start(String veth, String host) throws Exception {
        ip("-n", ns, "link", "set", veth + "n", "address", "70:68:79:00:00:01");
        ip("-n", ns, "addr", "add", unitIp + "/24", "dev", veth + "n");
        ip("-n", ns, "link", "set", veth + "n", "up");

        System.setProperty("landenor.host", host);
        server = new BackendServer();
        System.setProperty("landenor.http.port", String.valueOf(server.start(0)));
        AppState.reloadAddresses();
        int standIn = unit.start(0), port;
        // A port nothing on this host's end answers on.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName(host))) {
            port = free.getLocalPort();
        }
        System.setProperty("landenor.unit.port", String.valueOf(port));
        AppState.reloadAddresses();
        wifiAt(host);
        forwarder = new ProcessBuilder("ip", "netns", "exec", ns, "socat",
                "TCP-LISTEN:" + port + ",bind=" + unitIp + ",fork,reuseaddr", "TCP:" + host + ":" + standIn)
                .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        long end = System.currentTimeMillis() + 5000;
        while (run("ss", "-N", ns, "-Hltn", "src", unitIp).isEmpty()) {
            if (System.currentTimeMillis() > end) throw new IOException("no forwarder in " + ns);
            Thread.sleep(20);
        }
    }

    @Override
    protected void after() {
        unit.close();
        if (server != null) super.after();
        System.clearProperty("landenor.unit.port");
        System.clearProperty("landenor.host");
        AppState.reloadAddresses();
        try {
            if (forwarder != null) forwarder.destroy();
            if (Files.exists(Paths.get("/run/netns", ns))) removeNamespace(ns);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Stops what runs in the namespace (the forwarder and the children it forked), then deletes it. */
    private static void removeNamespace(String name) throws Exception {
        for (String p : ip("netns", "pids", name).split("\\s+")) {
            if (!p.isEmpty()) new ProcessBuilder("kill", "-KILL", p).start().waitFor();
        }
        ip("netns", "del", name);
    }

    private static String ip(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "ip";
        System.arraycopy(args, 0, command, 1, args.length);
        return run(command);
    }

    private static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        java.util.Scanner all = new java.util.Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A");
        String out = all.hasNext() ? all.next().trim() : "";
        assertEquals(String.join(" ", command) + ": " + out, 0, p.waitFor());
        return out;
    }
}
