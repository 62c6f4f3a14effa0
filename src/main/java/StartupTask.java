/**
 * Performs one-time startup for a RallyScreen: preloads seven MIDI and WAV clips, stores the
 * Database instance as game data, and builds the strings before anything reads them. If
 * moreGamesEnabled is false the last main-menu entry is dropped, and a language starting with zh
 * or th turns on TextLayout.cjkWrap. Saved data then sets vibration (vibrationOff 0 means on) and
 * the player name, where a stored single space selects the default name; a car-select view is
 * built only if none exists. Last, sound is unmuted, music and hints enabled and showIntro called
 * with 14.
 */
final class StartupTask implements Runnable {
   private final RallyScreen game;

   StartupTask(RallyScreen game) {
      this.game = game;
   }

   public final void run() {
      SoundPlayer.preload("collision.mid", "audio/midi");
      SoundPlayer.preload("title.mid", "audio/midi");
      SoundPlayer.preload("bgm_mm.mid", "audio/midi");
      SoundPlayer.preload("confirm.mid", "audio/midi");
      SoundPlayer.preload("drift.wav", "audio/x-wav");
      SoundPlayer.preload("start_ring1.mid", "audio/midi");
      SoundPlayer.preload("start_ring2.mid", "audio/midi");
      RallyScreen.setGameData(this.game, Database.getInstance());
      new Strings();
      Strings.initStrings();
      // Drops the last item label, so mainMenuItems must hold at least one entry.
      if (!RallyScreen.moreGamesEnabled) {
         String[] arr;
         String[] array = new String[(arr = Strings.mainMenuItems).length - 1];
         System.arraycopy(arr, 0, array, 0, arr.length - 1);
         Strings.mainMenuItems = array;
      }

      RallyScreen.initArrowAnim(this.game);
      this.game.language = Settings.language;
      if (this.game.language.startsWith("zh") || this.game.language.startsWith("th")) {
         TextLayout.cjkWrap = true;
      }

      RallyScreen.setVibrateOn(RallyScreen.getGameData(this.game).vibrationOff == 0);
      if (RallyScreen.getGameData(this.game).playerName.equals(" ")) {
         this.game.playerName = new StringBuffer(Settings.defaultPlayerName(1));
      } else {
         this.game.playerName = new StringBuffer(RallyScreen.getGameData(this.game).playerName);
      }

      RallyScreen.setNameBuffer(this.game, new StringBuffer(""));
      // The view is built only when missing, so an existing one survives. selectedIndex must be a
      // valid items index.
      if (RallyScreen.getCarSelectView(this.game) == null || RallyScreen.getCarSelectView(this.game).items == null) {
         RallyScreen.setCarSelectView(this.game, new CarState(RallyScreen.getGameData(this.game).carNames, 0, (RallyScreen.getScreenHeight(this.game) >> 1) + 10, RallyScreen.getScreenHeight(this.game) / 2, RallyScreen.getScreenWidth(this.game), -120, 60, -80, RallyScreen.getGameData(this.game).carCount));
         if (RallyScreen.getSelectedCarInfo(this.game) != null) {
            RallyScreen.getCarSelectView(this.game).items[this.game.selectedIndex].transform = RallyScreen.getSelectedCarInfo(this.game);
         }
      }

      SoundPlayer.setMuted(false);
      RallyScreen.enableMusic(true);
      RallyScreen.enableHints(this.game, true);
      RallyScreen.showIntro(this.game, 14);
   }
}
