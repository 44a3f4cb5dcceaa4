/*
 * Wraps an MMAPI player that loops a MIDI resource. The constructor prepares the player and sets
 * full volume without starting it. play and pause start and stop it, using playing so that
 * repeated calls do nothing. release closes the player and its stream, after which play and pause
 * do nothing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
    public Player player = null;
    private InputStream stream;
    public boolean playing;

    public MidiPlayer(String midiFile) {
        try {
            stream = getClass().getResourceAsStream(midiFile);
            // If creating the player throws, the exception is printed, player stays null, and
            // every later method skips its work.
            player = Manager.createPlayer(stream, "audio/midi");

            if (player == null) {
                return;
            }

            // A loop count of -1 repeats without end.
            player.setLoopCount(-1);
            // The player must be realized before controls such as VolumeControl can be fetched.
            player.realize();
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            vc.setLevel(100);
            playing = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void pause() {
        if (player != null && playing) {
            try {
                System.out.println("**********pause");
                player.stop();
                playing = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void play() {
        if (player != null && !playing) {
            try {
                System.out.println("**********statrt");
                player.start();
                playing = true;
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    public final void release() {
        if (player != null) {
            player.close();
            player = null;
        }
        if (stream != null) {
            try {
                stream.close();
                stream = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.gc();
    }
}
