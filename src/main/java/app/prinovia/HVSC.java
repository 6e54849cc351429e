package app.prinovia;

import java.util.ArrayList;
import java.util.List;

/**
 * One tune's entry in the HVSC documents: its MD5, path, song lengths (Songlengths.txt) and STIL
 * text (STIL.txt), split per sub-tune where the text marks them with "(#n)".
 */
public class HVSC {
    public String md5 = "";
    public String filename = "";
    /**
     * The whole STIL entry, or null when there is none.
     */
    public String stil;
    public int number_of_songs;
    /**
     * Length of each song in milliseconds; 0 when unknown.
     */
    public int[] lengths = new int[0];
    /**
     * Text before the first "(#n)" marker, shared by all songs.
     */
    public String globalStil = "";
    /**
     * STIL text of each song (index 0 is song 1).
     */
    public String[] songStil = new String[0];

    /**
     * Reads song lengths given as "m:ss", "m:ss.mmm", optionally followed by "(X)" attributes.
     */
    public void init(String[] times) {
        List<Integer> found = new ArrayList<>();
        for (String token : times) {
            String t = token.replace("\r", "").trim();
            if (t.isEmpty()) continue;
            int attr = t.indexOf('(');
            if (attr >= 0) t = t.substring(0, attr);
            int colon = t.indexOf(':');
            if (colon < 0) continue;
            try {
                int minutes = Integer.parseInt(t.substring(0, colon));
                String rest = t.substring(colon + 1);
                int millis = 0;
                int dot = rest.indexOf('.');
                if (dot >= 0) {
                    String frac = (rest.substring(dot + 1) + "000").substring(0, 3);
                    millis = Integer.parseInt(frac);
                    rest = rest.substring(0, dot);
                }
                int seconds = Integer.parseInt(rest);
                found.add((minutes * 60 + seconds) * 1000 + millis);
            } catch (NumberFormatException e) {
                // not a time
            }
        }
        lengths = new int[found.size()];
        for (int i = 0; i < lengths.length; i++) lengths[i] = found.get(i);
        number_of_songs = lengths.length;
    }

    /**
     * Length of song n (from 1) in milliseconds, 0 if unknown.
     */
    public int getLength(int song) {
        return song >= 1 && song <= lengths.length ? lengths[song - 1] : 0;
    }

    /**
     * Splits stil at the "(#n)" markers into globalStil and songStil.
     */
    public void processStil() {
        songStil = new String[Math.max(number_of_songs, 0)];
        java.util.Arrays.fill(songStil, "");
        globalStil = "";
        if (stil == null) return;
        StringBuilder global = new StringBuilder();
        StringBuilder[] songs = new StringBuilder[songStil.length];
        int current = -1;
        for (String line : stil.split("\n")) {
            String t = line.replace("\r", "").trim();
            if (t.startsWith("(#") && t.endsWith(")")) {
                try {
                    current = Integer.parseInt(t.substring(2, t.length() - 1)) - 1;
                } catch (NumberFormatException e) {
                    current = -1;
                }
                if (current >= songs.length) current = -1;
                continue;
            }
            StringBuilder target = current < 0 ? global : (songs[current] == null ? songs[current] = new StringBuilder() : songs[current]);
            target.append(line.replace("\r", "")).append('\n');
        }
        globalStil = global.toString();
        for (int i = 0; i < songs.length; i++) songStil[i] = songs[i] == null ? "" : songs[i].toString();
    }

    /**
     * The STIL text to show for song n: the shared text plus that song's own.
     */
    public String getStil(int song) {
        String own = song >= 1 && song <= songStil.length ? songStil[song - 1] : "";
        return (globalStil + own).trim();
    }
}
