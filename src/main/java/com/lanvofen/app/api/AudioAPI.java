/*
 * Carries out audio commands from the web page. Each public method reads positional arguments from
 * a NativeCommand, acts on the players held in MusicHelper's map, and answers by appending results
 * to the command's JsCommand params and handing it to ApiExecutor, which holds it until the web
 * view has loaded. playAudio records its command under the player id, so the EventBus handler can
 * later answer the same JS callback for success, failure, progress, finish or error. That record
 * and MusicHelper's player entry are removed together when a player finishes, fails, errors or is
 * stopped, which frees the id for reuse.
 */
package com.lanvofen.app.api;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.lanvofen.app.helper.FileHelper;
import com.lanvofen.app.helper.MediaStoreHelper;
import com.lanvofen.app.helper.MusicHelper;
import com.lanvofen.app.helper.PermisionHelper;
import com.lanvofen.app.model.EventType;
import com.lanvofen.app.model.HypnoAudioPlayer;
import com.lanvofen.app.model.JsCommand;
import com.lanvofen.app.model.MediaStoreSong;
import com.lanvofen.app.model.MessageEvent;
import com.lanvofen.app.model.NativeCommand;
import com.lanvofen.app.model.PlaybackProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AudioAPI {
	/**
	 * Maps a player id to the playAudio command that started it. An entry is added only after
	 * MusicHelper.playMusic is called, and the handler uses it to find which JS callback to
	 * answer.
	 */
	private Map <String, NativeCommand> audioPlayerCommands;
    private Context context;

    public AudioAPI(Context con) {
        audioPlayerCommands = new HashMap<String, NativeCommand>();

        // This registration is what lets onEventMainThread receive player events; each AudioAPI
        // that is built registers on its own.
        EventBus.getDefault().register(this);

        context = con;
    }

    @Subscribe
	public void onEventMainThread(MessageEvent event) {

		if (event.getType() == EventType.playAudioSuccess) {

			// For these event types the payload is the player id string; progress events carry a
			// PlaybackProgress instead.
			String playerId = (String) event.getPayLoad();
			NativeCommand command = audioPlayerCommands.get(playerId);
			callPlayAudioSuccess(command);

		} else if (event.getType() == EventType.playAudioFailed) {

			String playerId = (String) event.getPayLoad();
			NativeCommand command = audioPlayerCommands.get(playerId);
			callPlayAudioFailed(command, true);

		} else if (event.getType() == EventType.audioPlaybackProgress) {

			PlaybackProgress progress = (PlaybackProgress) event.getPayLoad();
			String playerId = progress.getPlayerId();

			// Progress for an id with no stored command is only logged, so ticks that arrive after
			// a player is removed are dropped.
			if (audioPlayerCommands.containsKey(playerId)) {
				NativeCommand command = audioPlayerCommands.get(playerId);
				callProgressAudio(command, progress.getPlaybackTime());
			} else {
				Log.d(EventBus.TAG, "Got progress callback for playerId: " + playerId + " but no command found. Ignoring...");
			}

		} else if (event.getType() == EventType.audioPlaybackFinished) {
			String playerId = (String) event.getPayLoad();
			NativeCommand command = audioPlayerCommands.get(playerId);

			// Removing both entries before replying frees the player id, so a later playAudio with
			// the same id is not refused as already playing.
			if (command != null) {
				audioPlayerCommands.remove(playerId);
				MusicHelper.getInstance().getMediaPlayers().remove(playerId);
				callAudioFinished(command);
			} else {
				Log.d(EventBus.TAG, "Got finished callback for playerId: " + playerId + " but no command found. Ignoring...");
			}

		} else if (event.getType() == EventType.audioPlaybackError) {
			String playerId = (String) event.getPayLoad();
			NativeCommand command = audioPlayerCommands.get(playerId);

			if (command != null) {
				audioPlayerCommands.remove(playerId);
				MusicHelper.getInstance().getMediaPlayers().remove(playerId);
				callAudioPlaybackError(command);
			} else {
				Log.d(EventBus.TAG, "Got playback error callback for playerId: " + playerId + " but no command found. Ignoring...");
			}

		}
	}
	/**
	 * Replies with params playerId, "PLAYING", the playback time, and the repeat flag read from
	 * argument index 2 of the original play command.
	 */
	private void callProgressAudio(NativeCommand command, float playbackProgress) {
		JsCommand jsCommand = command.getJsCommand();
		// playAudio arguments by index: 0 player id, 1 file id, 2 repeat flag, 3 music type, 4
		// start time, 5 optional volume.
		String playerId = (String)command.methodParameters[0];
		boolean repeatForever = (Boolean)command.methodParameters[2];
		jsCommand.getParams().add(playerId);
		jsCommand.getParams().add("PLAYING");
		jsCommand.getParams().add(playbackProgress);
        jsCommand.getParams().add(repeatForever);

		executeCommand(jsCommand);
	}

	/**
	 * Params are playerId followed by "FINISHED"; callAudioPlaybackError sends "ERROR" in the same
	 * place.
	 */
	private void callAudioFinished(NativeCommand command) {
		JsCommand jsCommand = command.getJsCommand();
		String playerId = (String) command.methodParameters[0];

		jsCommand.getParams().add(playerId);
		jsCommand.getParams().add("FINISHED");


		executeCommand(jsCommand);
	}

	private void callAudioPlaybackError(NativeCommand command) {
		JsCommand jsCommand = command.getJsCommand();
		String playerId = (String) command.methodParameters[0];

		jsCommand.getParams().add(playerId);
		jsCommand.getParams().add("ERROR");


		executeCommand(jsCommand);
	}

	/**
	 * Goes straight to the lookup without a permission request.
	 */
	public void getAudioInfo(NativeCommand command) {
        getAudioInfoPermissionGranted(command);
	}

    private void getAudioInfoPermissionFailed(NativeCommand command) {
        JsCommand jsCommand = command.getJsCommand();
        jsCommand.getParams().add(false);
        jsCommand.getParams().add("PERMISSION_DENIED");

        executeCommand(jsCommand);
    }

    /**
     * Each argument is a list of key, file id and music type, and the reply gets one [key,
     * duration] pair per argument, in order. For example, ["a", "42", "MEDIA_LIBRARY"] becomes
     * ["a", d], where d is MusicHelper's duration for that content URI.
     */
    private void getAudioInfoPermissionGranted(NativeCommand command) {
        Object[] params = command.methodParameters;
        JsCommand jsCommand = command.getJsCommand();

        for (int i = 0; i < params.length; i++) {
            List audioInfo = (List) params[i];

            String id = (String) audioInfo.get(1);
            String musicType = (String) audioInfo.get(2);

            Uri uri = getUriForFileId(id, musicType);

            // A null URI, or one with a null or empty path, still adds a pair with -1, so the
            // reply stays aligned with the request.
            if (uri != null && uri.getPath() != null && !uri.getPath().isEmpty()) {
                int duration = MusicHelper.getInstance().getAudioDuration(uri, context);
                List audioInfoReply = new ArrayList();
                audioInfoReply.add(audioInfo.get(0));

                if (duration != -1) {
                    audioInfoReply.add(duration);
                } else {
                    audioInfoReply.add(-1);
                }

                jsCommand.getParams().add(audioInfoReply);

            } else {
                List audioInfoReply = new ArrayList();
                audioInfoReply.add(audioInfo.get(0));
                audioInfoReply.add(-1);

                jsCommand.getParams().add(audioInfoReply);
            }
        }

        executeCommand(jsCommand);
    }

	/**
	 * Arguments are cast to String, Boolean and Double. A value of another type throws
	 * ClassCastException, which leaves through the throws clause before any reply is sent from
	 * here.
	 */
	public void playAudio(NativeCommand command) throws Exception {

		String playerId = (String) command.methodParameters[0];
		String id = (String) command.methodParameters[1];

		// A player id already in MusicHelper's map is refused with removeAudioFile false, so the
		// running player and its stored command are kept.
		if (!MusicHelper.getInstance().getMediaPlayers().containsKey(playerId)) {

			boolean repeatForever = (Boolean) command.methodParameters[2];
			String musicType = (String) command.methodParameters[3];
			double startTime = (Double) command.methodParameters[4];
			double fileVolume = 1;

			// Volume defaults to 1 when the sixth argument is absent.
			if (command.methodParameters.length >= 6) {
				fileVolume = (Double) command.methodParameters[5];
			}

			Uri uri = getUriForFileId(id, musicType);

			// A null URI comes from an unrecognised music type; the failure reply then clears any
			// entries for this id.
			if (uri != null) {
				MusicHelper.getInstance().playMusic(uri, repeatForever, startTime, playerId, (float) fileVolume);

				// Stored so the handler can answer this command when the player reports success,
				// progress, finish or error.
				audioPlayerCommands.put(playerId, command);
			} else {
				callPlayAudioFailed(command, true);
			}

		} else {
			callPlayAudioFailed(command, false);
		}

	}

    /**
     * Builds the playable URI for a file id according to its music type; any type other than the
     * three below returns null.
     */
    private Uri getUriForFileId(String id, String musicType) {
        Uri uri = null;

        if (musicType.equals("MEDIA_LIBRARY")) {
            long longID = -1L;

            try {
                longID = Long.parseLong(id);
            } catch (Exception e) {
                // not a numeric id, looked up by id below
            }

            // A numeric id becomes a MediaStore content URI; for example, "42" gives
            // EXTERNAL_CONTENT_URI with /42 appended. A negative number such as "-5" takes the
            // lookup path, as non-numeric ids do.
            if (longID >= 0) {

                uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, longID);

            } else {

                MediaStoreSong song = MediaStoreHelper.getInstance().getSongWithId(id);
                uri = Uri.parse(song.getPath());
            }

        } else if (musicType.equals("URL") ) {

            // URL ids are used as given.
            uri = Uri.parse(id);

        } else if (musicType.equals("LOCAL_STORAGE")) {

            File audioFile = FileHelper.getInstance().getInternalFile(id);
            uri = Uri.fromFile(audioFile);

        }
        
        return uri;
    }

	private void callPlayAudioSuccess(NativeCommand command) {
		JsCommand jsCommand = command.getJsCommand();

		String playerId = (String) command.methodParameters[0];
		jsCommand.getParams().add(playerId);
		jsCommand.getParams().add(true);

		executeCommand(jsCommand);
	}

	/**
	 * When removeAudioFile is true, the stored command and MusicHelper's player for this id are
	 * also dropped. When it is false they are left in place, as when the id belongs to a player
	 * that is already running.
	 */
	private void callPlayAudioFailed(NativeCommand command, boolean removeAudioFile) {
		JsCommand jsCommand = command.getJsCommand();
		String playerId = (String) command.methodParameters[0];

		jsCommand.getParams().add(playerId);
		jsCommand.getParams().add(false);

		if (removeAudioFile) {

			audioPlayerCommands.remove(playerId);
			MusicHelper.getInstance().getMediaPlayers().remove(playerId);
		}

		executeCommand(jsCommand);
	}

	/**
	 * pauseAudio, resumeAudio and setAudioVolume act only on ids present in MusicHelper's map.
	 * Each replies with playerId and true, or with false when the id is unknown.
	 */
	public void pauseAudio(NativeCommand command) throws Exception {

		String playerId = (String) command.methodParameters[0];

		if (MusicHelper.getInstance().getMediaPlayers().containsKey(playerId)) {

			// Pauses the current player
			HypnoAudioPlayer hypnoAudioPlayer = MusicHelper.getInstance().getMediaPlayers().get(playerId);
			hypnoAudioPlayer.pause();

			callPauseAudioSuccess(command);
		} else {
			callPauseAudioFailed(command);
		}

	}

	private void callPauseAudioSuccess(NativeCommand command) {
		JsCommand jsCommand = command.getJsCommand();

		String playerId = (String) command.methodParameters[0];

		jsCommand.getParams().add(playerId);
		jsCommand.getParams().add(true);

		executeCommand(jsCommand);
	}

	private void callPauseAudioFailed(NativeCommand command) {
		JsCommand jsCommand = command.getJsCommand();

		String playerId = (String) command.methodParameters[0];

		jsCommand.getParams().add(playerId);
		jsCommand.getParams().add(false);

		executeCommand(jsCommand);
	}

	public void resumeAudio(NativeCommand command) throws Exception {

		String playerId = (String) command.methodParameters[0];

		if (MusicHelper.getInstance().getMediaPlayers().containsKey(playerId)) {

			// resumes playing audio

			HypnoAudioPlayer hypnoAudioPlayer = MusicHelper.getInstance().getMediaPlayers().get(playerId);
			hypnoAudioPlayer.resumePlaying();

			callResumeAudioSuccess(command);
		} else {
			callResumeAudioFailed(command);
		}
	}

	private void callResumeAudioSuccess(NativeCommand command) {
		JsCommand jsCommand = command.getJsCommand();

		String playerId = (String) command.methodParameters[0];

		jsCommand.getParams().add(playerId);
		jsCommand.getParams().add(true);

		executeCommand(jsCommand);
	}

	private void callResumeAudioFailed(NativeCommand command) {
		JsCommand jsCommand = command.getJsCommand();

		String playerId = (String) command.methodParameters[0];

		jsCommand.getParams().add(playerId);
		jsCommand.getParams().add(false);

		executeCommand(jsCommand);
	}

	public void stopAudio(NativeCommand command) throws Exception {

		String playerId = (String) command.methodParameters[0];

		// Success depends on the result of MusicHelper.stopAudio; on success both maps drop the id
		// so it can be reused.
		if (MusicHelper.getInstance().stopAudio(playerId)) {
			callStopAudioSuccess(command, true);

		} else {
			callStopAudioFailed(command);
		}

	}

	private void callStopAudioSuccess(NativeCommand command, boolean removeAudioFile) {
		JsCommand jsCommand = command.getJsCommand();

		String playerId = (String) command.methodParameters[0];

		jsCommand.getParams().add(playerId);
		jsCommand.getParams().add(true);

		if (removeAudioFile) {


			audioPlayerCommands.remove(playerId);
			MusicHelper.getInstance().getMediaPlayers().remove(playerId);
		}
		executeCommand(jsCommand);
	}

	private void callStopAudioFailed(NativeCommand command) {
		JsCommand jsCommand = command.getJsCommand();

		String playerId = (String) command.methodParameters[0];

		jsCommand.getParams().add(playerId);
		jsCommand.getParams().add(false);

		executeCommand(jsCommand);
	}

	public void setAudioVolume(NativeCommand command) throws Exception {

		String playerId = (String) command.methodParameters[0];
		// The new volume is argument index 2.
		Double valueDouble = (Double) command.methodParameters[2];
		// Converts through the decimal string; for example, 0.5 becomes "0.5" and then 0.5f.
		float value = Float.valueOf(String.valueOf(valueDouble.doubleValue()));

		if (MusicHelper.getInstance().getMediaPlayers().containsKey(playerId)) {

			// Sets the volume of the media player

			HypnoAudioPlayer hypnoAudioPlayer = MusicHelper.getInstance().getMediaPlayers().get(playerId);
			hypnoAudioPlayer.setVolume(value);

			callSetAudioVolumeSuccess(command);

		} else {
			callSetAudioVolumeFailed(command);
		}
	}

	private void callSetAudioVolumeSuccess(NativeCommand command) {
		JsCommand jsCommand = command.getJsCommand();

		String playerId = (String) command.methodParameters[0];

		jsCommand.getParams().add(playerId);
		jsCommand.getParams().add(true);

		executeCommand(jsCommand);
	}

	private void callSetAudioVolumeFailed(NativeCommand command) {
		JsCommand jsCommand = command.getJsCommand();

		String playerId = (String) command.methodParameters[0];

		jsCommand.getParams().add(playerId);
		jsCommand.getParams().add(false);

		executeCommand(jsCommand);
    }

    /**
     * Asks for storage permission first and answers in whichever callback runs: false with
     * "PERMISSION_DENIED", or true followed by the song list.
     */
    public void queryMediaLibrarySongs(final NativeCommand nativeCommand) {

        PermisionHelper.getInstance().requestStoragePermission(new Runnable() {
            @Override
            public void run() {
                queryMediaLibraryPermissionGranted(nativeCommand);
            }
        }, new Runnable() {
            @Override
            public void run() {
                queryMediaLibraryPermissionFailed(nativeCommand);
            }
        });
    }

    private void queryMediaLibraryPermissionFailed(NativeCommand command) {
        JsCommand jsCommand = command.getJsCommand();
        jsCommand.getParams().add(false);
        jsCommand.getParams().add("PERMISSION_DENIED");

        executeCommand(jsCommand);
    }

	private void queryMediaLibraryPermissionGranted(NativeCommand command) {
		List<MediaStoreSong> mediaSongs = MediaStoreHelper.getInstance().getAllSongs();

		JsCommand jsCommand = command.getJsCommand();
		jsCommand.getParams().add(true);

		List allSongs = new ArrayList();

		for (MediaStoreSong mediaStoreSong : mediaSongs) {
			// Each song is sent as id, album, artist and song name, in that order.
			List songInfo = new ArrayList();

			songInfo.add(mediaStoreSong.getId());
			songInfo.add(mediaStoreSong.getAlbumName());
			songInfo.add(mediaStoreSong.getArtistName());
			songInfo.add(mediaStoreSong.getSongName());

			allSongs.add(songInfo);

		}

		jsCommand.getParams().add(allSongs);

		executeCommand(jsCommand);


	}
    
	/**
	 * Every reply goes through the shared ApiExecutor, so it waits for the web view's load like
	 * any other command.
	 */
	private void executeCommand(JsCommand command) {
		ApiExecutor.getInstance().executeCommand(command);
	}
}
