/**
 * Holds one fighter's state as plain package-private fields with no behaviour beyond construction:
 * position, velocity, hit points, timers, move, jump, charge, input and AI values, plus byte
 * tables for attacks, hits, boxes and sounds. The constructor stores the GameCanvas and allocates
 * a FrameAnimator and four arrays. Every other array and object field starts null, and every
 * number starts at zero. FighterExtra extends this class, so each extra record gets its own
 * animator and arrays from the same constructor. The opponent and extra fields let one record
 * refer to another.
 */
class FighterData
{
  short posX;
  short posY;
  short velX;
  /**
   * Allocated by the constructor with exactly three entries, so only indices 0 to 2 are valid.
   */
  short[] stats;
  byte[] inputs;
  int[] frameTimers;
  short hp;
  short maxHp;
  byte[][] attackData;
  byte[][] hitData;
  byte[][] throwData;
  byte[][] guardData;
  byte[][] stunData;
  byte[][] hitBoxes;
  byte state;
  byte dir;
  byte hitstun;
  byte blockstun;
  byte animIndex;
  byte animFrame;
  int tick;
  int score;
  byte priority;
  byte team;
  byte palette;
  short attackPower;
  short defense;
  short energy;
  /**
   * Built in the constructor from the same canvas, so every record, including each FighterExtra,
   * owns a separate animator.
   */
  FrameAnimator animator;
  byte jumpState;
  byte airborne;
  byte crouch;
  byte guard;
  byte recover;
  byte combo;
  short screenX;
  short screenY;
  short[] spriteOffsets;
  byte[][] palettes;
  byte[][] cancelData;
  byte[][] sfxData;
  byte[][] hitboxData;
  byte[][] pushData;
  byte[][] landData;
  byte[] buttons;
  short bestTime;
  short startX;
  short startY;
  short targetX;
  byte wins;
  byte rounds;
  byte cpuLevel;
  byte aiMode;
  byte stage;
  byte charId;
  byte color;
  short meter;
  byte flipped;
  byte alive;
  byte invincible;
  byte visible;
  short cooldown;
  byte lastInput;
  short damageTaken;
  short comboHits;
  short comboTimer;
  byte subState;
  byte prevState;
  short projX;
  short projY;
  short projVelX;
  short projVelY;
  short projLife;
  short projDamage;
  byte projActive;
  byte projOwner;
  short shakeX;
  short shakeY;
  short shakeTime;
  short flashTime;
  short pauseTime;
  short introTime;
  short roundTime;
  short koTime;
  short winTime;
  short hitX;
  short hitY;
  short hitW;
  short hitH;
  short boxX;
  short boxY;
  short boxW;
  byte hitLevel;
  byte hitType;
  byte[] hitSounds;
  short hitstop;
  byte[] hitEffects;
  byte cancelFlag;
  byte jumpFlag;
  byte fallFlag;
  byte landFlag;
  byte wallFlag;
  short knockX;
  short knockY;
  byte knockType;
  byte juggle;
  byte airAttack;
  int scoreBonus;
  byte[] soundIds;
  byte[] effectIds;
  short gaugeMax;
  short gaugeCur;
  short superTime;
  byte superReady;
  byte superActive;
  byte supersUsed;
  byte throwFlag;
  byte throwTech;
  byte throwBreak;
  byte menuCursor;
  byte menuCount;
  byte menuPage;
  byte menuSelect;
  byte menuBack;
  byte confirm;
  byte cancelKey;
  short lastHitTime;
  byte hitCount;
  byte dizzy;
  short dizzyTime;
  short recoverTime;
  byte ko;
  byte victory;
  byte perfect;
  byte drawGame;
  byte timeOver;
  byte roundEnd;
  byte matchEnd;
  short matchTime;
  byte playerSide;
  byte aiTarget;
  byte aiDistance;
  byte aiAction;
  byte aiTimer;
  byte aiNext;
  byte aiFlags;
  int frameCount;
  short frameSpeed;
  byte pose;
  byte facing;
  short lockOn;
  int pixelX;
  int pixelY;
  int pixelZ;
  /**
   * Its type is the subclass, which carries the full set of these fields, including its own extra
   * link that starts null.
   */
  FighterExtra extra;
  short extraTime;
  byte[] extraData;
  byte[][] comboTable;
  byte[][][] moveTable;
  byte moveId;
  byte moveStep;
  byte moveFrame;
  byte moveFlags;
  byte moveLimit;
  byte moveCounter;
  byte moveDir;
  byte moveSpeed;
  byte moveCancel;
  byte moveHitCount;
  byte moveStart;
  byte moveEnd;
  byte moveLevel;
  byte moveGroup;
  byte moveTag;
  byte moveMark;
  byte moveRank;
  byte moveBonus;
  byte moveBlock;
  byte moveHeight;
  byte moveAngle;
  byte movePower;
  byte moveOffset;
  byte moveRange;
  byte moveSound;
  byte moveEffect;
  byte moveTrail;
  byte moveFlash;
  byte moveShake;
  byte moveHold;
  short holdTime;
  short releaseTime;
  byte chargeLevel;
  short chargeTime;
  byte chargeMax;
  byte chargeFlag;
  byte[] chargeData;
  short dashTime;
  short dashSpeed;
  short dashDist;
  byte dashFlag;
  short jumpTime;
  short jumpHeight;
  short jumpSpeed;
  byte jumpCount;
  byte jumpMax;
  byte jumpDir;
  byte airDash;
  byte airDashLeft;
  byte airDashUsed;
  byte wallJump;
  byte wallDir;
  byte wallTime;
  byte wallStick;
  byte wallSlide;
  /**
   * The constructor gives this 36 zeroed slots, so valid indices are 0 to 35.
   */
  int[] varTable;
  byte[][] keyTable;
  byte keyLock;
  short keyTimer;
  byte keyRepeat;
  byte keyHeld;
  byte keyPressed;
  short keyReleased;
  short keyDelay;
  int seed;
  /**
   * Starts null. Nothing in this class ties the two records' opponent links together, so each side
   * must be assigned separately.
   */
  FighterData opponent;
  short opponentDist;
  short comboDamage;
  byte comboLevel;
  short comboScale;
  byte comboFlag;
  /** ゲーム */
	private final GameCanvas game;
    
	/**
	 * 新規オブジェクトを生成します。
	 */
  FighterData(final GameCanvas canvas) {
    // Set once and final, so a record stays bound to the canvas it was created with.
    game = canvas;

    // Only stats, extraData, varTable and keyTable are allocated here. The other array fields stay
    // null and must be assigned before they are indexed.
    stats = new short[3];
    
    animator = new FrameAnimator(game);
    
    extraData = new byte[8];
    varTable = new int[36];
    // Four rows of four bytes, all zero until written.
    keyTable = new byte[4][4];
    
  }
  
}
