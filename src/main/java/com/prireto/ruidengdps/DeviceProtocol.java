/*
 * Builds request frames for the supply, sends them through a ConnectionDriver and checks reply
 * frames given as int arrays of byte values. Every request goes through send, which adds the CRC.
 * decode validates replies, and a valid register read replaces the object that getState returns.
 * Replies are not matched to requests, so callers tell them apart by the function code decode
 * returns.
 */
package com.prireto.ruidengdps;

import com.prireto.communicationpackage.connection.ConnectionDriver;

/**
 * Modbus-RTU requests to the power supply (slave address 1) and decoding of its replies. The
 * supply's state lives in 13 holding registers from 0: U-SET, I-SET, U-OUT, I-OUT, POWER, U-IN,
 * LOCK, PROTECT, CV/CC, ON/OFF, backlight, MODEL, VERSION.
 */
public class DeviceProtocol {
    static final int ADDRESS = 1;
    static final int READ_HOLDING_REGISTERS = 0x03;
    static final int WRITE_SINGLE_REGISTER = 0x06;
    static final int WRITE_MULTIPLE_REGISTERS = 0x10;
    static final int REGISTER_COUNT = 13;
    static final int ON_OFF_REGISTER = 9;
    /** Returned by decode for a frame it cannot take. */
    static final int INVALID = -1;

    /**
     * Starts as an empty ProgramStep and is replaced, not updated, by each valid register read.
     */
    private ProgramStep state = new ProgramStep();

    /** CRC-16/Modbus over the first length bytes; the low byte goes first on the wire. */
    static int crc(int[] frame, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            // Only the low 8 bits of each entry count, so a negative byte value gives the same CRC
            // as its 0–255 form.
            crc ^= frame[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /** Units of I-SET and I-OUT per ampere: 0.01 A on the 20 A model, else 0.001 A. */
    static int currentScale(int model) {
        return model == 5020 ? 100 : 1000;
    }

    private static void send(int[] frame, ConnectionDriver driver) {
        // The CRC covers every entry except the last two, which send fills with the CRC, low byte
        // first.
        int crc = crc(frame, frame.length - 2);
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length - 2; i++) {
            bytes[i] = (byte) frame[i];
        }
        bytes[frame.length - 2] = (byte) crc;
        bytes[frame.length - 1] = (byte) (crc >> 8);
        driver.writeBytes(bytes);
    }

    /** Reads all 13 registers from 0. */
    public void requestState(ConnectionDriver driver) {
        // A full reply to this request is 31 bytes: address, function, byte count 26, the register
        // data and the CRC.
        send(new int[]{ADDRESS, READ_HOLDING_REGISTERS, 0, 0, 0, REGISTER_COUNT, 0, 0}, driver);
    }

    /** Writes the ON/OFF register. */
    public void setOutput(boolean on, ConnectionDriver driver) {
        send(new int[]{ADDRESS, WRITE_SINGLE_REGISTER, 0, ON_OFF_REGISTER, 0, on ? 1 : 0, 0, 0}, driver);
    }

    /** Writes U-SET and I-SET from the step; the current is scaled for the model. */
    public void writeSettings(ProgramStep step, ConnectionDriver driver, int model) {
        // Voltage is sent in hundredths, so 12.34 V becomes 1234, sent as bytes 0x04 and 0xD2. A
        // current of 1.5 A becomes 150 on model 5020 and 1500 otherwise.
        int voltage = Math.round(step.voltageSet * 100);
        int current = Math.round(step.currentSet * currentScale(model));
        // Starts at register 0 and writes 2 registers with 4 data bytes, so U-SET and I-SET change
        // in one request.
        send(new int[]{ADDRESS, WRITE_MULTIPLE_REGISTERS, 0, 0, 0, 2, 4,
                voltage >> 8 & 0xFF, voltage & 0xFF, current >> 8 & 0xFF, current & 0xFF, 0, 0}, driver);
    }

    /**
     * Checks the reply's address, length and CRC and returns its function code; bytes after a
     * complete frame are ignored. A register read also becomes the state.
     */
    public int decode(int[] frame) {
        // Five bytes is the fewest that let the byte count at index 2 be read safely.
        if (frame.length < 5 || frame[0] != ADDRESS) {
            return INVALID;
        }
        int function = frame[1];
        int length;
        if (function == READ_HOLDING_REGISTERS) {
            // For a full state reply the count is 26, so 31 bytes are needed; a frame still
            // missing bytes returns INVALID below.
            length = 3 + frame[2] + 2;
        } else if (function == WRITE_SINGLE_REGISTER || function == WRITE_MULTIPLE_REGISTERS) {
            // A write reply echoes the address, function, start register and value or count,
            // making 8 bytes with the CRC.
            length = 8;
        } else {
            return INVALID;
        }
        if (frame.length < length) {
            return INVALID;
        }
        int crc = crc(frame, length - 2);
        // Compared low byte first, the order send uses.
        if (frame[length - 2] != (crc & 0xFF) || frame[length - 1] != (crc >> 8)) {
            return INVALID;
        }
        if (function == READ_HOLDING_REGISTERS) {
            // Checked after the CRC, so a valid reply for another register count is rejected and
            // the state is left alone.
            if (frame[2] != REGISTER_COUNT * 2) {
                return INVALID;
            }
            int[] registers = new int[REGISTER_COUNT];
            for (int i = 0; i < REGISTER_COUNT; i++) {
                // Each register is big-endian, so bytes 0x04 and 0xD2 give 1234. Entries must
                // already be in 0–255, or the OR mixes sign bits into the high byte.
                registers[i] = frame[3 + 2 * i] << 8 | frame[4 + 2 * i];
            }
            state = toStep(registers);
        }
        return function;
    }

    private static ProgramStep toStep(int[] registers) {
        int model = registers[11];
        // The model register in the same reply picks the current divider, so each reply is
        // converted with its own model.
        float currentScale = currentScale(model);
        ProgramStep step = new ProgramStep();
        step.voltageSet = registers[0] / 100f;
        step.currentSet = registers[1] / currentScale;
        step.measuredVoltage = registers[2] / 100f;
        step.measuredCurrent = registers[3] / currentScale;
        step.power = registers[4] / 100f;
        step.resistance = registers[5] / 100f;
        step.enabled = registers[6] == 0;
        step.startVoltageLimit = registers[7];
        step.startCurrentLimit = registers[8];
        step.repeat = registers[9] != 0;
        step.gotoStep = model;
        step.stepIndex = registers[12];
        return step;
    }

    /** The state of the last register read. */
    public ProgramStep getState() {
        return state;
    }
}
