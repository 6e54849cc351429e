package model.commodore64.cartridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A C64 program dials a TCP server through the SwiftLink (ACIA at $DE00) and swaps a byte with it,
 * receiving by NMI as terminal programs do.
 */
class SwiftLinkTest {

    @TempDir
    Path dir;

    @Test
    void aProgramDialsAndExchangesBytesWithATcpServer() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             C64Rig c64 = new C64Rig()) {
            server.setSoTimeout(10000);
            int[] got = {-1};
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    got[0] = in.read();
                    s.getOutputStream().write('Z');
                    in.read();                           // open until the C64 hangs up
                } catch (Exception e) {
                    // the assertions below tell
                }
            });
            peer.start();
            c64.hardReset();
            CartridgePort port = c64.pla.cartridgePort;  // the SwiftLink in the DExx slot
            port.insert(7, 1);
            port.c64Cartridge[1].connect();
            port.owner[1] = 7;
            // 38400 baud, DTR and RTS on, receive interrupts (NMI) on; "ATD" then wait for the C
            // of CONNECT. The NMI handler leaves each byte in $FB and counts it in $FC.
            c64.startFromRam(dir, "lda #<nmi\nsta $0318\nlda #>nmi\nsta $0319\nlda #0\nsta $fc\n"
                    + "lda #$1f\nsta $de03\nlda #$09\nsta $de02\nldx #0\n"
                    + "send lda dial,x\nbeq wait\njsr out\ninx\nbne send\n"
                    + "wait jsr in\ncmp #'C'\nbne wait\nlda #'H'\njsr out\n"
                    + "wz jsr in\ncmp #'Z'\nbne wz\nsta $d7ff\nhang jmp hang\n"
                    + "out pha\n- lda $de01\nand #$10\nbeq -\npla\nsta $de00\nrts\n"
                    + "in lda $fc\nbeq in\ndec $fc\nlda $fb\nrts\n"
                    + "nmi pha\nlda $de01\nand #$08\nbeq +\nlda $de00\nsta $fb\ninc $fc\n+ pla\nrti\n"
                    + "dial !text \"ATD127.0.0.1:" + server.getLocalPort() + "\", 13, 0\n");
            assertEquals('Z', c64.runFor(10000));
            port.c64Cartridge[1].eject();
            peer.join(10000);
            assertEquals('H', got[0]);
        }
    }
}
