/*
 * Writes to dstFile an MP4 whose video repeats the first video track of srcFile enough times to
 * last at least the requested duration, using mp4parser. Only that video track goes into the
 * result, so other tracks such as audio are left out. The source data source is closed in a
 * finally block whether or not building succeeds.
 */
package com.linecorp.moments.util;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileOutputStream;

public class MediaHelper {
    public static void repeatVideoForDuration(File srcFile, File dstFile, long duration)  throws Exception {
        DataSource datasource = new FileDataSourceImpl(srcFile);
        try {
            Movie m = MovieCreator.build(datasource);

            Track track = null;
            for (Track t : m.getTracks()) {
                // The handler type "vide" marks a video track; the first one found is used.
                if (t.getHandler().startsWith("vide")) {
                    track = t;
                    break;
                }
            }

            // Converts the track length from timescale units to milliseconds, e.g. 90000 units at
            // timescale 30000 gives 90000 / 30.0 = 3000 ms.
            long trackDuration = (long) (track.getDuration() / (track.getTrackMetaData().getTimescale() / 1000.0));

            MyLog.d("Instagram download Duration: " + trackDuration);

            // Rounds up so the result is never shorter than requested, e.g. 7000 over a 3000 ms
            // track gives ceil(2.33) = 3 copies, 9000 ms in all.
            int repeatCount = (int) Math.ceil(duration / (double)trackDuration);

            Movie resultMovie = new Movie();
            Track[] tracks = new Track[repeatCount];
            for (int i = 0; i < repeatCount; i++) {
                tracks[i] = track;
            }

            // AppendTrack concatenates the same track object repeatCount times.
            resultMovie.addTrack(new AppendTrack(tracks));
            Container out = new DefaultMp4Builder().build(resultMovie);

            FileOutputStream fos = new FileOutputStream(dstFile);
            try {
                out.writeContainer(fos.getChannel());
            } finally {
                // Closed in finally so the output file is released even if writing fails.
                fos.close();
            }
        } finally {
            datasource.close();
        }
    }
}
