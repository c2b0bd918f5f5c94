/*
 * Stand-in for FEIG's OBID SDK (de.feig.FEDM.Core) and a reader on USB, written from the calls
 * of the reader layer; it is not FEIG's code.
 *
 * The one simulated reader on USB, shared by every ReaderModule. Its static calls play the
 * device's part: attach a reader, place transponders in its field, queue their answers, and
 * read the requests it was sent and the configuration stored in it.
 */
package de.feig.FEDM.Core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class SimulatedReader {

    record Answer(int status, String data) {
    }

    static String sName = null;
    static boolean sRfOn = false;
    static final Map<String, byte[]> sRamConfig = new HashMap<>();
    static final Map<String, byte[]> sEepromConfig = new HashMap<>();
    static final List<ReaderModule.HmTableItem> sField = new ArrayList<>();
    static final Map<String, Deque<Answer>> sAnswers = new HashMap<>();
    static final List<String> sRequests = new ArrayList<>();

    /**
     Attaches a new reader on USB, with its field off, nothing stored and no transponder.

     @param name the name the reader reports (i.e. "ID CPR30.xx"), or null for no reader.
     */
    public static void attach(String name) {
        sName = name;
        sRfOn = false;
        sRamConfig.clear();
        sEepromConfig.clear();
        sField.clear();
        sAnswers.clear();
        sRequests.clear();
    }

    /**
     Places a transponder in the field, as the reader lists it in its host-mode table.

     @param trType 0x03 ISO15693, 0x04 ISO14443A, 0x05 ISO14443B.
     @param idd its IDD, in hexadecimal.
     @param optInfo for ISO14443A, the UID cascade level in its 2 LSB bits.
     */
    public static void placeTransponder(int trType, String idd, int optInfo) {
        sField.add(new ReaderModule.HmTableItem((byte) trType, HexFormat.of().parseHex(idd), (byte) optInfo));
    }

    /**
     Queues the next answer of the transponders to a frame sent by a transparent command.

     @param frame the frame sent to the transponder, in hexadecimal, without the reader's header.
     @param status the reader status that goes with the answer (0 OK, 0x01 no transponder, 0x02 CRC error...).
     @param answer the answer, in hexadecimal.
     */
    public static void queueAnswer(String frame, int status, String answer) {
        sAnswers.computeIfAbsent(frame.toUpperCase(), f -> new ArrayDeque<>()).add(new Answer(status, answer.toUpperCase()));
    }

    /** @return the requests of the transparent commands, as sent, oldest first. */
    public static List<String> requests() {
        return sRequests;
    }

    /** @return the value stored under this configuration parameter, null if none is. */
    public static byte[] configuration(String parameter, boolean isEeprom) {
        return config(isEeprom).get(parameter);
    }

    static Map<String, byte[]> config(boolean isEeprom) {
        return isEeprom ? sEepromConfig : sRamConfig;
    }

    /** @return the next answer queued for this frame, null if none is. */
    static Answer nextAnswer(String frame) {
        Deque<Answer> answers = sAnswers.get(frame);
        return (answers == null) ? null : answers.poll();
    }
}
