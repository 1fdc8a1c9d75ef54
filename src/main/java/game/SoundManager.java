/*
 * Plays five short AMR clips, one Player per sound ID 0 to 4, each created and realized in the
 * constructor. playSound stops the previous clip only when the ID changes, records the new ID, and
 * starts the current player only while SaveData.soundOn is set, so a muted call still switches the
 * current clip. MediaException is swallowed in every method; a clip that could not be created
 * stays null, and startPlayer skips it.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundManager {
    private static Player currentPlayer = null;
    private static SoundManager instance = null;

    private Player[] players = null;
    private byte currentSoundId = -1;

    public SoundManager() {
        players = new Player[5];
        players[2] = createPlayer("/snd/shuffle.amr", "audio/amr");
        players[0] = createPlayer("/snd/sign1.amr", "audio/amr");
        players[1] = createPlayer("/snd/flip.amr", "audio/amr");
        players[3] = createPlayer("/snd/endround.amr", "audio/amr");
        players[4] = createPlayer("/snd/click.amr", "audio/amr");
    }

    public static final SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public final void playSound(byte soundId) {
        // Asking for the same ID again skips the stop and restarts the player already chosen.
        if (soundId != currentSoundId) {
            stopPlayer();

            switch (soundId) {
                case 0:
                    currentPlayer = players[0];
                    break;
                case 1:
                    currentPlayer = players[1];
                    break;
                case 2:
                    currentPlayer = players[2];
                    break;
                case 3:
                    currentPlayer = players[3];
                    break;
                case 4:
                    currentPlayer = players[4];
                    break;
            }
        }

        currentSoundId = soundId;
        if (SaveData.soundOn) {
            startPlayer();
        }
    }

    final void startPlayer() {
        if (currentPlayer != null) {
            try {
                // Prefetch comes before start; if either throws, the clip simply stays silent.
                currentPlayer.prefetch();
                currentPlayer.start();
            } catch (MediaException ex) {
            }
        }
    }

    final void stopPlayer() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
                currentPlayer.realize();
            } catch (MediaException ex) {
                return;
            }
        }
    }

    private Player createPlayer(String resourcePath, String mimeType) {
        Player player = null;
        try {
            InputStream stream = getClass().getResourceAsStream(resourcePath);
            player = Manager.createPlayer(stream, mimeType);
            if (player != null) {
                player.realize();
            }
        } catch (IOException ex) {
        } catch (MediaException ex) {
        }
        return player;
    }
}
