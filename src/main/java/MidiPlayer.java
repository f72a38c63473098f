/*
 * Plays MIDI resources through one shared instance that caches a prefetched Player per sound name
 * and plays one sound at a time. play starts a sound only when none is current; otherwise it
 * records the new sound as pending and stops the current one. playerUpdate, called on stop or end,
 * then clears current and starts the pending sound or restarts a looping one.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer implements PlayerListener {

  private static MidiPlayer instance = null;

  /**
   * Checked at each play call; while it is false, play does nothing.
   */
  public static boolean enabled = false;

  // Currently playing and pending MIDIs.
  private Player current = null;
  /**
   * The sound to start once the current one reports it has stopped; loops holds its count.
   */
  private Player pending = null;
  private int loops;

  // If non-null, safe to loop this player starting at mediaTime = 0.
  public Object loopPlayer = null;
  
  /**
   * Parallel arrays in which names[i] is the key for players[i].
   */
  private Player[] players = new Player[0];
  private String[] names = new String[0];

  public int volume = 100;
  public boolean running = true;
  public boolean muted = false;

  private MidiPlayer() {}

  public static final MidiPlayer getInstance() {
    if (MidiPlayer.instance == null) {
      MidiPlayer.instance = new MidiPlayer();
    }
    return MidiPlayer.instance;
  }

  public final void onTick(int x, int y) {}

  public static final void setEnabled(boolean value) {
    MidiPlayer.enabled = value;
  }

  private Player findPlayer(String soundName) {

    for (int i = 0; i < names.length; i++) {
      if (soundName.compareTo(names[i]) == 0) {
        return players[i];
      }
    }
    return null;
  }

  /**
   * Grows both arrays by one for each new sound, keeping their indices aligned.
   */
  private void addPlayer(String soundName, Player player) {

    int count = players.length;
    Player[] newPlayers = new Player[count + 1];
    String[] newNames = new String[count + 1];

    System.arraycopy(players, 0, newPlayers, 0, count);
    System.arraycopy(names, 0, newNames, 0, count);
    players = newPlayers;
    names = newNames;

    players[count] = player;
    names[count] = soundName;
  }

  /**
   * Returns the cached player, or loads name.mid and realizes and prefetches it before caching. On
   * any failure the partly built player is closed and null is returned, so nothing is cached.
   */
  public final Object getPlayer(String soundName) {
    Player player = null;
    try {

      player = findPlayer(soundName);
      if (player == null) {

        Class cls = Runtime.getRuntime().getClass();
        player = Manager.createPlayer(cls.getResourceAsStream(soundName + ".mid"), "audio/midi");

        player.addPlayerListener(this);
        player.realize();
        player.prefetch();

        addPlayer(soundName, player);
      }
      return player;

    } catch (Exception e) {
      if (player != null)
        player.close();
      return null;
    }
  }

  public final synchronized void play(Object mPlayer, int times) {
    try {
      if (!enabled)
        return;
      // The sound always starts once from the beginning; times only decides whether it repeats,
      // and zero or less makes playerUpdate restart it at each end.
      if (current == null) {
        pending = null;
        ((Player)mPlayer).setLoopCount(1);
        ((Player)mPlayer).setMediaTime(0);
        ((Player)mPlayer).start();
        try {
          ((VolumeControl)((Player)mPlayer).getControl("VolumeControl")).setLevel(volume);
        } catch (Exception e) {}
        loopPlayer = null;
        // A non-positive count restarts the player each time it ends.
        if (times <= 0)
          loopPlayer = mPlayer;
        current = (Player)mPlayer;
        
      } else {
        pending = (Player)mPlayer;
        this.loops = times;
        stop();
      }
    } catch (Exception e) {}
  }

  public final void stop() {
    if (current != null)
    try {
      current.stop();
      loopPlayer = null;
    } catch (Exception e) {}

  }

  public final synchronized void playerUpdate(Player player, String event, Object eventData) {
    // Any of these events frees the slot. A looping sound restarts only at its natural end with
    // nothing pending; a stop issued by play starts the pending sound instead.
    if (event == CLOSED || event == END_OF_MEDIA || event == STOPPED || event == ERROR) {
      current = null;
      if (loopPlayer != null && event == END_OF_MEDIA && pending == null) {
        play(loopPlayer, 0);
        return;
      }
      
      if (pending != null)
        play(pending, loops);
    }
  }

}
