/*
 * Keeps all device state in one register array behind synchronized methods, so the serving thread
 * and a test calling register or handle see the same values. The constructor and every accepted
 * write run update, which works out the output, power and CV/CC registers again. serve cuts frames
 * by function code: 8 bytes, or for a write-many 9 plus the byte count in byte 6.
 */
package bench;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the device: a programmable bench power supply answering Modbus-RTU at slave
 * address 1. It keeps 13 holding registers (0 U-SET 0.01 V, 1 I-SET, 2 U-OUT, 3 I-OUT, 4 POWER
 * 0.01 W, 5 U-IN 0.01 V, 6 LOCK, 7 PROTECT, 8 CV/CC, 9 ON/OFF, 10 backlight, 11 MODEL,
 * 12 VERSION; currents in 0.001 A, 0.01 A on model 5020) and answers read (0x03), write-one
 * (0x06) and write-many (0x10) requests with CRC-16/Modbus. The readings follow from the
 * registers and a resistive load: with the output on, the voltage set point drives the load until
 * the current limit holds it (CC). Over a pair of streams (serve) or TCP on 127.0.0.1 (main).
 */
public class PowerSupply {
    public static final int ADDRESS = 1;
    public static final int REGISTER_COUNT = 13;
    private final int[] registers = new int[REGISTER_COUNT];
    private final double loadOhms;

    public PowerSupply(int model, double loadOhms) {
        this.loadOhms = loadOhms;
        registers[0] = 500;
        registers[1] = currentScale(model);
        registers[5] = 2400;
        registers[10] = 4;
        registers[11] = model;
        registers[12] = 14;
        update();
    }

    private static int currentScale(int model) {
        return model == 5020 ? 100 : 1000;
    }

    public synchronized int register(int index) {
        return registers[index];
    }

    /** Recomputes the readings from the set points, the output switch and the load. */
    private void update() {
        int currentScale = currentScale(registers[11]);
        double voltage = 0, current = 0;
        boolean constantCurrent = false;
        if (registers[9] != 0) {
            voltage = registers[0] / 100.0;
            current = voltage / loadOhms;
            double limit = registers[1] / (double) currentScale;
            if (current > limit) {
                constantCurrent = true;
                current = limit;
                voltage = current * loadOhms;
            }
        }
        registers[2] = (int) Math.round(voltage * 100);
        registers[3] = (int) Math.round(current * currentScale);
        registers[4] = (int) Math.round(voltage * current * 100);
        registers[8] = constantCurrent ? 1 : 0;
    }

    static int crc(byte[] frame, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= frame[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    private static byte[] withCrc(byte[] frame) {
        int crc = crc(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    private static int word(byte[] frame, int offset) {
        return (frame[offset] & 0xFF) << 8 | (frame[offset + 1] & 0xFF);
    }

    /**
     * Answers one request frame; null (no answer) for another address or a bad CRC, an exception
     * reply for an unknown function (01) or registers out of range (02).
     */
    public synchronized byte[] handle(byte[] request) {
        int length = request.length;
        if (length < 4 || (request[0] & 0xFF) != ADDRESS) {
            return null;
        }
        int crc = crc(request, length - 2);
        if ((request[length - 2] & 0xFF) != (crc & 0xFF) || (request[length - 1] & 0xFF) != (crc >> 8)) {
            return null;
        }
        int function = request[1] & 0xFF;
        if (function != 0x03 && function != 0x06 && function != 0x10) {
            return withCrc(new byte[]{ADDRESS, (byte) (0x80 | function), 1, 0, 0});
        }
        int start = word(request, 2);
        int count = function == 0x06 ? 1 : word(request, 4);
        if (count < 1 || start + count > REGISTER_COUNT) {
            return withCrc(new byte[]{ADDRESS, (byte) (0x80 | function), 2, 0, 0});
        }
        if (function == 0x03) {
            byte[] reply = new byte[5 + 2 * count];
            reply[0] = ADDRESS;
            reply[1] = 0x03;
            reply[2] = (byte) (2 * count);
            for (int i = 0; i < count; i++) {
                reply[3 + 2 * i] = (byte) (registers[start + i] >> 8);
                reply[4 + 2 * i] = (byte) registers[start + i];
            }
            return withCrc(reply);
        }
        if (function == 0x06) {
            registers[start] = word(request, 4);
        } else {
            for (int i = 0; i < count; i++) {
                registers[start + i] = word(request, 7 + 2 * i);
            }
        }
        update();
        byte[] reply = new byte[8];
        System.arraycopy(request, 0, reply, 0, 6);
        return withCrc(reply);
    }

    /** Reads request frames from in and writes the answers to out until in ends. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        try {
            while (true) {
                byte[] header = readFully(in, 7);
                int length = (header[1] & 0xFF) == 0x10 ? 9 + (header[6] & 0xFF) : 8;
                byte[] request = new byte[length];
                System.arraycopy(header, 0, request, 0, 7);
                System.arraycopy(readFully(in, length - 7), 0, request, 7, length - 7);
                byte[] reply = handle(request);
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (EOFException end) {
            // the other side closed the link
        }
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        for (int read = 0; read < length; ) {
            int n = in.read(bytes, read, length - read);
            if (n < 0) {
                throw new EOFException();
            }
            read += n;
        }
        return bytes;
    }

    /** Serves one client at a time on 127.0.0.1: java bench.PowerSupply [port] [model] [load ohms] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2323;
        PowerSupply supply = new PowerSupply(args.length > 1 ? Integer.parseInt(args[1]) : 5005,
                args.length > 2 ? Double.parseDouble(args[2]) : 10);
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("Power supply stand-in on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                try (Socket client = server.accept()) {
                    supply.serve(client.getInputStream(), client.getOutputStream());
                } catch (IOException e) {
                    System.out.println("Client left: " + e.getMessage());
                }
            }
        }
    }
}
