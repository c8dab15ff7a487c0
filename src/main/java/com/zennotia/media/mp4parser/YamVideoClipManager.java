/*
 * Holds the recording settings the record-and-clip screen reads, and cuts an MP4 down to its final
 * seconds with mp4parser. clip finds the video track and turns clipTime into a start time, moved
 * back to a sync sample. It then cuts every track from its first sample at or after that time to
 * its end and writes them to a new file. The fields are public and mutable on one shared instance,
 * so a change affects every later use.
 */
package com.zennotia.media.mp4parser;

import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.ClippedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The settings of the record-and-clip screen, and the clip it makes: the last clipTime seconds of a
 * recording.
 */
public class YamVideoClipManager {

    private static YamVideoClipManager instance;

    /** Seconds kept from the end of the recording. */
    public int clipTime = 10;
    /** Seconds after which the recording stops. */
    public int maxTime = 30;
    /** Seconds between two autofocus runs. */
    public int autoFocusTime = 2;
    /**
     * Video size in the sensor's landscape terms, used for both the preview size and the
     * recorder's video size.
     */
    public int width = 1280;
    public int height = 720;
    /** 3 * 3072 * 1000 = 9,216,000 bits per second, as the other screens record. */
    public int bitRate = 3 * 3072 * 1000;

    public static YamVideoClipManager getInstance() {
        if (instance == null) {
            synchronized (YamVideoClipManager.class) {
                if (instance == null) {
                    instance = new YamVideoClipManager();
                }
            }
        }
        return instance;
    }

    private YamVideoClipManager() {

    }

    /**
     * Writes the last clipTime seconds of the MP4 (all of it when shorter) to a new file beside it and
     * returns its path. The clip starts at the last sync sample of the video track before that time,
     * so it can be decoded from its first frame.
     */
    public String clip(String videoPath) throws IOException {
        Movie movie = MovieCreator.build(videoPath);
        // Falls back to the first track when no track has the vide handler; when several have it,
        // the last one wins.
        Track video = movie.getTracks().get(0);
        for (Track track : movie.getTracks()) {
            if ("vide".equals(track.getHandler())) {
                video = track;
            }
        }
        // Gives seconds, e.g. a duration of 900000 units at timescale 90000 is 10.0 s.
        double duration = (double) video.getDuration() / video.getTrackMetaData().getTimescale();
        // A 25 s recording with clipTime 10 asks for 15 s and starts at the sync sample at or
        // before it. An 8 s recording asks for 0.
        double start = syncTimeBefore(video, Math.max(0, duration - clipTime));

        Movie clip = new Movie();
        for (Track track : movie.getTracks()) {
            // Audio is cut at the same time in seconds as video, each track at its own first
            // sample at or after start.
            clip.addTrack(new ClippedTrack(track, sampleAt(track, start), track.getSamples().size()));
        }
        // Strips the last extension, so RECORD_x.mp4 yields RECORD_x_clip.mp4 in the same folder;
        // an existing file of that name is overwritten.
        String name = new File(videoPath).getName().replaceFirst("\\.[^.]*$", "");
        File clipFile = new File(new File(videoPath).getParentFile(), name + "_clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clipFile)) {
            new DefaultMp4Builder().build(clip).writeContainer(out.getChannel());
        } finally {
            for (Track track : movie.getTracks()) {
                track.close();
            }
        }
        return clipFile.getPath();
    }

    /**
     * The start, in seconds, of the last sync sample at or before time. Without a sync table every
     * sample is one.
     */
    private static double syncTimeBefore(Track track, double time) {
        long[] syncSamples = track.getSyncSamples();
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        double found = 0;
        long elapsed = 0;
        int next = 0;
        // The loop stops at the first sample that starts after time, so found ends as the start of
        // the last sync sample no later than time.
        for (int i = 0; i < durations.length && elapsed / timescale <= time; i++) {
            // Sync sample numbers count from 1.
            boolean isSync = syncSamples == null || syncSamples.length == 0;
            // next only moves forward, so the ascending sync table is walked once in all. E.g.
            // with table [1, 31, 61], samples of 1/30 s and time 1.5, samples 1 and 31 match and
            // found ends at 1.0.
            while (!isSync && next < syncSamples.length && syncSamples[next] <= i + 1) {
                isSync = syncSamples[next++] == i + 1;
            }
            if (isSync) {
                found = elapsed / timescale;
            }
            elapsed += durations[i];
        }
        return found;
    }

    /**
     * The index of the first sample of the track that starts at or after time.
     */
    private static long sampleAt(Track track, double time) {
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        long elapsed = 0;
        int i = 0;
        // With samples of 1/30 s and time 1.0, the loop stops once elapsed reaches 30 units and
        // returns 30. A time past the track's end returns the sample count, which gives that track
        // no samples.
        while (i < durations.length && elapsed / timescale < time) {
            elapsed += durations[i++];
        }
        return i;
    }
}
