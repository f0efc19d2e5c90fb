/*
 * Loads the app's sound effects and spoken phrases into one SoundPool and plays them on request.
 * createInstance makes the single shared object, and initSounds must run before playback: it lists
 * the raw resource ids for the common sounds plus the chosen language, marks the manager ready and
 * calls loadSounds. loadSounds keys one SoundEntity per resource id and stores the id
 * SoundPool.load returns, and the asynchronous completion callback sets each entity's loaded flag.
 * Playback goes from an index (playSoundByIndex) or a resource id to playSoundByAndroidId, which
 * plays only entries that exist and have finished loading.
 */
package com.zaltefen.safe_speed_free;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

// Управление звуками приложения с помощью класса SoundPool
public class SoundManager {
	
  /**
   * Null until createInstance runs; getInstance returns it as is, so callers that come earlier get
   * null.
   */
  private static SoundManager instance;
  
  // Внутренний класс описания звука
  // содержит streamid звука и флаг того что звук загружен
  private class SoundEntity {
    /**
     * Holds the value returned by SoundPool.load, which is later passed to SoundPool.play; it
     * starts at 0, and playSoundByAndroidId never plays 0.
     */
    private int streamId;
    /**
     * Set by the load-complete callback, true only when the status was 0, so a failed load stays
     * unplayable.
     */
    private boolean loaded;

    public SoundEntity (int streamId, boolean loaded) {
      this.loaded = loaded;
      this.streamId = streamId;
    }

    public int getStreamId() {
      return streamId;
    }

    public void setStreamId(int streamId) {
      this.streamId = streamId;
    }

    public boolean isLoaded() {
      return loaded;
    }

    public void setLoaded(boolean loaded) {
      this.loaded = loaded;
    }
  }
 
  
  // Soundpool для воспроизведения звуков из массива
  private SoundPool soundPool;
 
  // список звуков
  private List<Integer> soundIds;
  
  // ассоциативный массив со звуками
  private HashMap<Integer, SoundEntity> entities;

  // флаг готовности звуков
  private boolean ready;

  // длительность звуков в секундах
  private float [] soundDurations = {
		1.00f, //avia_altitude_alert,            0
		1.9f,  //avia_autopilot_disconnect1,.   1
		0.65f,   //avia_autopilot_disconnect2,    2
		1.7f,  //avia_autopilot_disconnect,.    3
		1.6f,  //avia_bank_angle,               4
		2.7f,  //avia_bingo_low_fuel,.          5
		1.45f,   //avia_configuration_warning,    6
		1.6f,  //avia_evacuate,.                7
		2.05f,   //avia_flight_attendant,         8
		0.8f,  //avia_master_caution,.          9
		1.0f, //avia_overspeed,                10
		4.7f,  //avia_terrain_pull_up,.         11
		1.65f,   //avia_windshear,                12
        0.72f,  //beep_01,.                      13
        0.3f,   //beep_02,                       14
        0.6f,  //beep_03,.                      15
        0.72f,  //beep_04,                       16
        0.27f,  //beep_05,.                      17
        0.11f,  //beep_06,                       18
        0.10f,   //beep_07,                       19
        2.4f,  //bell,                          20
        2.6f,  //birds_duck,.                   21
        2.1f,  //birds_polar_gagara,            22
        1.9f,  //birds_owl,                     23
		0.76f,  		  //ding,             24
		1.2f,  //robot_game_over,.              25
		2.2f,  //robot_laughing,                26
		2.5f,  //robot_r2d2,.                   27
		0.8f,  //robot_sound_1,                 28
		1.9f,  //sub_alarm,.                    29
		1.97f,  //sub_dive_alarm,                30
		2.36f,  //sub_sonnar,.                   31
		0.40f, //wo_01,                         32
		2.6f, //wo_02,.                         33
		0.135f, //wo_03,                         34
		0.39f, //wo_04,                         35
		0.485f,    //wo_05,                         36
		3.0f,
		3.0f,
		3.0f,
		3.0f,
		1.4f,
		1.4f,
		1.7f,
  };
  
  private int language = 0;
  
  /**
   * Returns null if createInstance has not run; it never creates the instance itself.
   */
  public static synchronized SoundManager getInstance ()	{
    return instance;
  }
  /**
   * Later calls keep the first instance, so sounds already loaded into it survive.
   */
  public static void createInstance () {
    if (instance == null) {
      instance = new SoundManager ();
    }
  }
	
  /**
   * language 1 adds the Russian set and 0 the English set, each with 46 ids, for 85 in total; any
   * other value adds none and leaves the 39 common ids, so spoken phrases then reach the
   * null-entity error when played.
   */
  public void initSounds(Activity activity, int language) {
      this.language = language;
      Logger.debug("Sound: start init...");
      List<Integer> sounds = new ArrayList<Integer>();
      // These two aa_ entries are the ones playSoundByIndex reaches through indices 44 and 45.
      sounds.add(R.raw.aa_button);
      sounds.add(R.raw.aa_test_start_beep);
      sounds.add(R.raw.avia_altitude_alert);
      sounds.add(R.raw.avia_autopilot_disconnect1);
      sounds.add(R.raw.avia_autopilot_disconnect2);
      sounds.add(R.raw.avia_autopilot_disconnect);
      sounds.add(R.raw.avia_bank_angle);
      sounds.add(R.raw.avia_bingo_low_fuel);
      sounds.add(R.raw.avia_configuration_warning);
      sounds.add(R.raw.avia_evacuate);
      sounds.add(R.raw.avia_flight_attendant);
      sounds.add(R.raw.avia_master_caution);
      sounds.add(R.raw.avia_overspeed);
      sounds.add(R.raw.avia_terrain_pull_up);
      sounds.add(R.raw.avia_windshear);
      sounds.add(R.raw.beep_01);
      sounds.add(R.raw.beep_02);
      sounds.add(R.raw.beep_03);
      sounds.add(R.raw.beep_04);
      sounds.add(R.raw.beep_05);
      sounds.add(R.raw.beep_06);
      sounds.add(R.raw.beep_07);
      sounds.add(R.raw.bell);
      sounds.add(R.raw.ding);
      sounds.add(R.raw.birds_duck);
      sounds.add(R.raw.birds_polar_gagara);
      sounds.add(R.raw.birds_owl);
      sounds.add(R.raw.robot_game_over);
      sounds.add(R.raw.robot_laughing);
      sounds.add(R.raw.robot_r2d2);
      sounds.add(R.raw.robot_sound_1);
      sounds.add(R.raw.sub_alarm);
      sounds.add(R.raw.sub_dive_alarm);
      sounds.add(R.raw.sub_sonnar);
      sounds.add(R.raw.wo_02);
      sounds.add(R.raw.wo_03);
      sounds.add(R.raw.wo_04);
      sounds.add(R.raw.wo_05);
      // wo_01 comes after wo_05 here; the order doesn't matter, because playback looks sounds up
      // by resource id.
      sounds.add(R.raw.wo_01);
      Logger.debug("Sound: added common sounds.");
      if (language == 1) {
              sounds.add(R.raw.ru_0);
              sounds.add(R.raw.ru_1);
              sounds.add(R.raw.ru_2);
              sounds.add(R.raw.ru_3);
              sounds.add(R.raw.ru_4);
              sounds.add(R.raw.ru_5);
              sounds.add(R.raw.ru_6);
              sounds.add(R.raw.ru_7);
              sounds.add(R.raw.ru_8);
              sounds.add(R.raw.ru_9);
              sounds.add(R.raw.ru_10);
              sounds.add(R.raw.ru_11);
              sounds.add(R.raw.ru_12);
              sounds.add(R.raw.ru_13);
              sounds.add(R.raw.ru_14);
              sounds.add(R.raw.ru_15);
              sounds.add(R.raw.ru_16);
              sounds.add(R.raw.ru_17);
              sounds.add(R.raw.ru_18);
              sounds.add(R.raw.ru_19);
              sounds.add(R.raw.ru_20);
              sounds.add(R.raw.ru_30);
              sounds.add(R.raw.ru_40);
              sounds.add(R.raw.ru_50);
              sounds.add(R.raw.ru_60);
              sounds.add(R.raw.ru_70);
              sounds.add(R.raw.ru_80);
              sounds.add(R.raw.ru_90);
              sounds.add(R.raw.ru_100);
              sounds.add(R.raw.ru_200);
              sounds.add(R.raw.ru_300);
              sounds.add(R.raw.ru_400);
              sounds.add(R.raw.ru_500);
              sounds.add(R.raw.ru_600);
              sounds.add(R.raw.ru_700);
              sounds.add(R.raw.ru_800);
              sounds.add(R.raw.ru_900);
              sounds.add(R.raw.ru_1000);
              sounds.add(R.raw.ru_too_big_number);
              sounds.add(R.raw.ru_acceleration_limit_violation);
              sounds.add(R.raw.ru_brake_time_limit_violation);
              sounds.add(R.raw.ru_brake_way_limit_violation);
              sounds.add(R.raw.ru_speed_limit_violation);
              sounds.add(R.raw.ru_speed_up);
              sounds.add(R.raw.ru_slow_down);
              sounds.add(R.raw.ru_brake_after_signal);
              Logger.debug("Sound: added Russian sounds.");
      } else
      if (language == 0) {
              sounds.add(R.raw.en_0);
              sounds.add(R.raw.en_1);
              sounds.add(R.raw.en_2);
              sounds.add(R.raw.en_3);
              sounds.add(R.raw.en_4);
              sounds.add(R.raw.en_5);
              sounds.add(R.raw.en_6);
              sounds.add(R.raw.en_7);
              sounds.add(R.raw.en_8);
              sounds.add(R.raw.en_9);
              sounds.add(R.raw.en_10);
              sounds.add(R.raw.en_11);
              sounds.add(R.raw.en_12);
              sounds.add(R.raw.en_13);
              sounds.add(R.raw.en_14);
              sounds.add(R.raw.en_15);
              sounds.add(R.raw.en_16);
              sounds.add(R.raw.en_17);
              sounds.add(R.raw.en_18);
              sounds.add(R.raw.en_19);
              sounds.add(R.raw.en_20);
              sounds.add(R.raw.en_30);
              sounds.add(R.raw.en_40);
              sounds.add(R.raw.en_50);
              sounds.add(R.raw.en_60);
              sounds.add(R.raw.en_70);
              sounds.add(R.raw.en_80);
              sounds.add(R.raw.en_90);
              sounds.add(R.raw.en_100);
              sounds.add(R.raw.en_200);
              sounds.add(R.raw.en_300);
              sounds.add(R.raw.en_400);
              sounds.add(R.raw.en_500);
              sounds.add(R.raw.en_600);
              sounds.add(R.raw.en_700);
              sounds.add(R.raw.en_800);
              sounds.add(R.raw.en_900);
              sounds.add(R.raw.en_1000);
              sounds.add(R.raw.en_too_big_number);
              sounds.add(R.raw.en_acceleration_limit_violation);
              sounds.add(R.raw.en_brake_time_limit_violation);
              sounds.add(R.raw.en_brake_way_limit_violation);
              sounds.add(R.raw.en_speed_limit_violation);
              sounds.add(R.raw.en_speed_up);
              sounds.add(R.raw.en_slow_down);
              sounds.add(R.raw.en_brake_after_signal);
              Logger.debug("Sound: added English sounds.");
      }
      setSoundIds(sounds);
      // Ready is set before loading even starts, so it does not mean the sounds can play; the
      // per-entity loaded flag is what gates playback.
      setReady(true);
      // A failure in loadSounds is printed and swallowed, so initSounds still reaches its final
      // log line.
      try {
              // The listener does nothing, and load works in the background, so initSounds returns
              // while sounds may still be decoding.
              loadSounds (activity, new LoadListener() {
        @Override
        public void onLoaded() {
        }
              });
      } catch(Exception e) {
              e.printStackTrace();
      }
      Logger.debug("Sound: init finished.");
  }
 
  // установка списка звуков
  public void setSoundIds (List<Integer> soundIds) {
    // Only the reference is kept, so later changes to the caller's list show up in the next
    // loadSounds call.
    this.soundIds = soundIds;
  }
  
  // загрузка всех звуков из массива тем самым приводя их в готовность
  // к проигрыванию
  public void loadSounds (Activity activity, final LoadListener listener) throws Exception {
    // A null or empty list is rejected before a new SoundPool is built, which leaves soundPool and
    // entities as they were.
    if (soundIds == null || soundIds.size() == 0) {
      throw new Exception ("Sounds not set");
    }

    // создаём рабочий массив soundPool
    soundPool = new SoundPool (10, AudioManager.STREAM_MUSIC, 0);
    
    // для полученного в callback OnLoadCompleteListener streamid находим экземпляр класса
    // SoundEntity и устанавливаем у него флаг, что звук загружен или ошибочен в случае status не равного 0
    // если streamid максимальный среди загружаемых звуков,
    // то вызываем у listener callback-функцию onLoaded
    soundPool.setOnLoadCompleteListener (new OnLoadCompleteListener () {
      @Override
      public void onLoadComplete (SoundPool soundPool, int streamId,
          int status) {
        // A linear scan over all entities; an id with no match gives null and is ignored.
        SoundEntity entity = findEntityByStreamId (streamId);
        if (entity != null) {
          entity.setLoaded (status == 0);
        }
        // Only the completion for the largest id triggers onLoaded, and status is not checked, so
        // it fires even when that load failed.
        if (streamId == getMaxStreamId ()) {
          listener.onLoaded ();
        }
      }

    });
    
    // загружаем звуки
    int count = 0;
    int n = soundIds.size ();
    
    // инстанцируем массив экземпляров класса SoundEntity
    entities = new HashMap<Integer, SoundEntity> ();
    // The map is keyed by resource id, so duplicates in soundIds collapse into one entry and that
    // resource is loaded once; 85 distinct ids give 85 entries.
    for (count = 0; count < n; count ++) {
      entities.put (soundIds.get (count), new SoundEntity (0, false));
    }

    // The priority passed to load is this running counter, from 1 up to the map size, and it
    // follows HashMap iteration order rather than soundIds order.
    count = 0;
    // загружаем soundpool звуками в соответствии с массивом soundIds
    // и обновляем streamId экземпляра SoundEntity
    for (Entry<Integer, SoundEntity> entry : entities.entrySet ()) {
      count ++;
      // SoundPool.load returns at once and decodes in the background; the returned id is stored so
      // the callback and playback can match it.
      entry.getValue ().setStreamId (soundPool.load (activity, entry.getKey (), count));
    }
  }
  
  // получение максимального streamId
  private int getMaxStreamId () {
    // Starting at 0 makes an empty map yield 0; each load-complete callback repeats this full
    // scan.
    int max = 0;
    for (Entry<Integer, SoundEntity> entry : entities.entrySet ()) {
      SoundEntity e = entry.getValue ();
      if (e.getStreamId () > max) {
        max = e.getStreamId ();
      }
    }
    return max;
  }
  
  // поиск SoundEntity по streamId
  private SoundEntity findEntityByStreamId (int streamId) {
    // Returns the first match in map order; every entity holds 0 until load assigns its id.
    for (Entry<Integer, SoundEntity> entry : entities.entrySet ()) {
      SoundEntity entity = entry.getValue ();
      if (entity.getStreamId () == streamId) {
        return entity;
      }
    }
    return null;
  }

  public boolean isReady() {
    return ready;
  }

  public void setReady(boolean ready) {
    this.ready = ready;
  }

  /**
   * Fixed volume of 0.99 on both channels.
   */
  public void playSound (int soundIndex) {
    // left = 0.0f = quiet right volume = 1.0f = max
    SoundManager.this.playSoundByIndex (soundIndex, 0.99f);

  }
  /**
   * soundDurations has 44 entries, indices 0 to 43, which matches this bound. Entry i belongs to
   * case i of playSoundByIndex; for example, 11 (avia_terrain_pull_up) gives 4.7. Indices 44 and
   * 45 fall outside and get 0.0.
   */
  public float getSoundDuration (int soundIndex) {
      if ((soundIndex >= 0) && (soundIndex <= 43)) {
          return soundDurations [soundIndex];
      } else {
          return 0.0f;
      }
  }
  
  // translate from sound index const to R id
  public void playSoundByIndex (int soundIndex, float volume) {
    // Indices 0 to 36 and 44 to 45 map to common sounds; -1, 37 to 43 and any other value play
    // nothing. Language phrases have no index here and are reached only through playSoundByResId
    // or playSoundByAndroidId.
    switch (soundIndex)
    {
      // -1 is an explicit no-op, with the same result as an index that matches no case.
      case -1:
        break;
      case 0:
        playSoundByAndroidId (R.raw.avia_altitude_alert, volume);
        break;
      case 1:
        playSoundByAndroidId (R.raw.avia_autopilot_disconnect1, volume);
        break;
      case 2:
        playSoundByAndroidId (R.raw.avia_autopilot_disconnect2, volume);
        break;
      case 3:
        playSoundByAndroidId (R.raw.avia_autopilot_disconnect, volume);
        break;
      case 4:
        playSoundByAndroidId (R.raw.avia_bank_angle, volume);
        break;
      case 5:
        playSoundByAndroidId (R.raw.avia_bingo_low_fuel, volume);
        break;
      case 6:
        playSoundByAndroidId (R.raw.avia_configuration_warning, volume);
        break;
      case 7:
        playSoundByAndroidId (R.raw.avia_evacuate, volume);
        break;
      case 8:
        playSoundByAndroidId (R.raw.avia_flight_attendant, volume);
        break;
      case 9:
        playSoundByAndroidId (R.raw.avia_master_caution, volume);
        break;
      case 10:
        playSoundByAndroidId (R.raw.avia_overspeed, volume);
        break;
      case 11:
        playSoundByAndroidId (R.raw.avia_terrain_pull_up, volume);
        break;
      case 12:
          playSoundByAndroidId (R.raw.avia_windshear, volume);
          break;
      case 13:
          playSoundByAndroidId (R.raw.beep_01, volume);
          break;
      case 14:
          playSoundByAndroidId (R.raw.beep_02, volume);
          break;
      case 15:
          playSoundByAndroidId (R.raw.beep_03, volume);
          break;
      case 16:
          playSoundByAndroidId (R.raw.beep_04, volume);
          break;
      case 17:
          playSoundByAndroidId (R.raw.beep_05, volume);
          break;
      case 18:
          playSoundByAndroidId (R.raw.beep_06, volume);
          break;
      case 19:
          playSoundByAndroidId (R.raw.beep_07, volume);
          break;
      case 20:
          playSoundByAndroidId (R.raw.bell, volume);
          break;
      case 21:
          playSoundByAndroidId (R.raw.birds_duck, volume);
          break;
      case 22:
          playSoundByAndroidId (R.raw.birds_polar_gagara, volume);
          break;
      case 23:
          playSoundByAndroidId (R.raw.birds_owl, volume);
          break;
      case 24:
          playSoundByAndroidId (R.raw.ding, volume);
          break;
      case 25:
          playSoundByAndroidId (R.raw.robot_game_over, volume);
          break;
      case 26:
          playSoundByAndroidId (R.raw.robot_laughing, volume);
          break;
      case 27:
          playSoundByAndroidId (R.raw.robot_r2d2, volume);
          break;
      case 28:
          playSoundByAndroidId (R.raw.robot_sound_1, volume);
          break;
      case 29:
          playSoundByAndroidId (R.raw.sub_alarm, volume);
          break;
      case 30:
          playSoundByAndroidId (R.raw.sub_dive_alarm, volume);
          break;
      case 31:
          playSoundByAndroidId (R.raw.sub_sonnar, volume);
          break;
      case 32:
          playSoundByAndroidId (R.raw.wo_01, volume);
          break;
      case 33:
          playSoundByAndroidId (R.raw.wo_02, volume);
          break;
      case 34:
          playSoundByAndroidId (R.raw.wo_03, volume);
          break;
      case 35:
          playSoundByAndroidId (R.raw.wo_04, volume);
          break;
      case 36:
          playSoundByAndroidId (R.raw.wo_05, volume);
          break;
      // Common sounds
      case 44:
          // 44 is the button-press sound that ProFeaturesFragment plays on clicks.
          playSoundByAndroidId (R.raw.aa_button, volume);
          break;
      case 45:
          playSoundByAndroidId (R.raw.aa_test_start_beep, volume);
          break;
    }
  }
  
  // воспроизведение звука по ресурсу
  public void playSoundByResId (int rsid) {
    // Same fixed 0.99 volume as playSound, but it takes a resource id directly, which is how
    // phrases such as en_5 are reached.
    playSoundByAndroidId (rsid, 0.99f);
  }
  
  // воспроизведение звука по id ресурса с указанием громкости по левому и правому каналам
  public void playSoundByAndroidId (int idResource, float volume) {
    // Before initSounds sets ready, calls return quietly and log nothing.
    if (isReady ()) {
      SoundEntity entity = entities.get (idResource);
      // A resource that initSounds did not add, such as a ru_ phrase when language 0 was chosen,
      // is logged and skipped.
      if (entity == null) {
          Logger.error ("playSoundByAndroidID: entity is null");
          return;
      }
      // Entries whose load is pending or failed, or whose id is still 0, are skipped without
      // logging.
      if ((entity.getStreamId () > 0) && (entity.isLoaded ())) {
        try {
          // левый и правый каналы - значения от 0 до 1
          if ((volume < 0.0f) || (volume > 1.0f)) {
              // An out-of-range volume is replaced with 0.99, not clamped to the nearest bound:
              // 1.5 and -0.2 both play at 0.99.
              Logger.error ("playSoundByAndroidID: invalid volume corrected " + String.valueOf(0.99f));
              volume = 0.99f;
              
          }
          // Same volume on both channels, priority 1, loop 0 for a single play, and the normal
          // rate of 1.0.
          soundPool.play (entity.getStreamId (), volume, volume, 1, 0, 1.0f);
        } catch (Exception e) {
            // Any exception from play is logged, not passed on to the caller.
            Logger.logException (e);
        }
      }
    }
  }
}
