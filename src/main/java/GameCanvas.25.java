import java.util.Random;

import javax.microedition.lcdui.Canvas;

public class GameCanvas 
extends Canvas 
implements Runnable{
	int frameTick=0;
	int frameStep=0;
	int frameTable[][];
	int phase=0;
	int timer=0;
	int hasTarget;
	int moveId=0;
	int attackFlag=0;
	byte animFrame2;
	short stateCounters;
	short inputMask;
	int difficulty;
	byte animPhase;
	byte accelFlag;
	byte jumpFlag;
	byte accelValue;
	byte aiPhase;
	byte targetDir;
	Random random = new Random();
	int moveIndex;
	int distThreshold;
	int boostCount;
	int loopCounter;
	FighterState player;
	byte aiWeight;
	short stepCount=0;
	short steerCount=0;
	short walkCount=0;
	short guardCount=0;
	int animIndex2=0;
	byte playerId=0;
	int scrollY=0;
	int attackIndex;
	int sequenceIndex;
	int moveParam;
	byte chainFlag;
	int[] effectAlpha;
	int[] drawOrderFlags;
	int heightStat;
	int gravityBase;
	int scrollPos;
	int beatCounter=0;

    private int tryGrab()
    {
        // counters[7] is 5 while checkCounterWindow runs and stays 5 when that returns 0. It is
        // cleared only on success.
        this.player.counters[7] = 5;
        if(checkCounterWindow() == 0){
            return 0;
        }
        chooseAttack();
        this.player.counters[7] = 0;
        this.player.moveVariant = 1;
        // moveVariant is 1 here, so actionType becomes 3 and the sound id 0x25 + 1 = 38.
        this.player.actionType = (byte)(this.player.moveVariant * 2 + 1);
        loadFrame(39, 1);
        playHitSound((FighterState)null, 0x25 + ((0xFF & this.player.moveVariant) & 0x3));
        return 1;
    }
    private void runMoveState2()
    {
            if (this.player.waitTimer != 0){
                this.player.waitTimer--;
                return;
            }
            // actionType 0 and 1 run updateThrow2 and 2 runs updateJump2. Other values do nothing,
            // and a nonzero waitTimer skips the update.
            switch(this.player.actionType)
            {
            case 0:
            case 1:
                updateThrow2();
                break;
            case 2:
				updateJump2();
                break;
            }
    }
    private int updateStatus()
    {
        // The detectors run only when checkCanAct() returns 0, and the result is 0 either way.
        // Crouch runs first. If it calls enterIdle4, counters[19] is cleared and guard restarts
        // from case 0 in the same frame.
        if(this.checkCanAct() != 0)
        {
            return 0;
        }
        updateCrouch2();
        updateGuard4();
        return 0;
    }
    
    	
	private void updateCrouch2()
    {
        // Bits 0x1000 and 0x2000 skip the sequence and start action 0 or 2 at once.
        if ((this.player.keyTrigger & 0x1000) != 0){
            this.player.actionType = 0;
            this.enterIdle4();
            return;
        }else if ((this.player.keyTrigger & 0x2000) != 0){
            this.player.actionType = 2;
            this.enterIdle4();
            return;
        }
        // counters[18] is the step of a direction-then-button sequence, and counters[16] is its
        // frame timer. Step 1 needs bit 0x8 held 2 frames in a row, and releasing it reloads 2.
        switch(this.player.counters[18])
        {
        case 0:
            this.player.counters[18]++;
            this.player.counters[16] = 0;
            return;
       case 1:
            // counters[16] starts at 0, so holding 0x8 from the first frame drives it below 0. The
            // hold only counts after one release.
            if((this.player.keyDirection & 0x8) == 0){
                this.player.counters[16] = 2;
            }else if(--this.player.counters[16] == 0){
                this.player.counters[18]++;
            }
            return;
       case 2:
            // This step waits for 0x8 to be released, then opens a 10-frame window.
            if((this.player.keyDirection & 0x8) == 0){
                this.player.counters[18]++;
                this.player.counters[16] = 10;
            }
            return;
      case 3:
            if(--this.player.counters[16] == 0){
                this.player.counters[18] = 0;
            }else if((this.player.keyDirection & 0xf) == 4){
                if((this.player.keyTrigger & 0x70) != 0 || (this.player.keyBuffer & 0x70) != 0)
                {
                    this.player.actionType = 0;
                    this.enterIdle4();
                }else if((this.player.keyTrigger & 0x380) != 0 || (this.player.keyBuffer & 0x380) != 0){
                    this.player.actionType = 2;
                    this.enterIdle4();
                }else{
                    this.player.counters[18]++;
                    this.player.counters[14] = 8;
                }
            }
            return;
      case 4:
            // Buttons still count during recovery, and each frame without one spends a recovery
            // frame.
            if((this.player.keyTrigger & 0x70) != 0 || (this.player.keyBuffer & 0x70) != 0){
                this.player.actionType = 0;
                this.player.counters[18] = 0;
                this.enterIdle4();
            }else if((this.player.keyTrigger & 0x380) != 0 || (this.player.keyBuffer & 0x380) != 0){
                this.player.actionType = 2;
                this.player.counters[18] = 0;
                this.enterIdle4();
            }else{
                countDownRecovery();
            }
            return;
        }
    }
	private void updateGuard4()
    {
            if((this.player.keyTrigger & 0x4000) != 0)
            {
                this.player.actionType = 1;
                this.enterIdle4();
                return;
            }
        // This is the same scheme on counters[19] and counters[17]: bit 0x2, a 16-frame window,
        // nibble exactly 1, buttons 0x380 for action 1, and 3 recovery frames.
        switch(this.player.counters[19])
        {
        case 0:
            this.player.counters[19]++;
            this.player.counters[17] = 0;
            return;
        case 1:
            if((this.player.keyDirection & 0x2) == 0)
                this.player.counters[17] = 2;
            else if(--this.player.counters[17] == 0)
                this.player.counters[19]++;
            return;
        case 2:
            if((this.player.keyDirection & 0x2) == 0)
            {
                this.player.counters[19]++;
                this.player.counters[17] = 16;
            }
            return;
        case 3:
            if(--this.player.counters[17] == 0)
                this.player.counters[19] = 0;
            else if((this.player.keyDirection & 0xf) == 1)
                
                if((this.player.keyTrigger & 0x380) != 0 || (this.player.keyBuffer & 0x380) != 0)
                {
                    this.player.actionType = 1;
                    this.enterIdle4();
                } else {
                this.player.counters[19]++;
                this.player.counters[14] = 3;
                }
            return;
        case 4:
            {
                // Unlike updateCrouch2, this step always returns counters[19] to 0 after one
                // frame.
                if((this.player.keyState & 0x380) != 0 || (this.player.keyBuffer & 0x380) != 0){
                    this.player.actionType = 1;
                    this.enterIdle4();
                    this.player.counters[19] = 0;
                }else{
                    countDownRecovery();
                    this.player.counters[19] = 0;
                }
            }
            return;
        }
    }
	
    private void enterIdle4()
    {
        // While jumpFlag is set, a completed sequence only clears both detectors.
        if (this.jumpFlag != 0) {
            this.player.counters[18] = 0;
            this.player.counters[19] = 0;
            return;
        }
        // State 6 needs all four conditions. Otherwise the detectors stay armed while recovery
        // counts down.
        if (this.checkCanAct() == 0 && this.player.fighterActor == null && (this.player.animStatus & 0xff) != 0x42 && this.chainFlag <= 5) {
            this.player.state = 6;
            this.player.step = 0;
            this.player.subStep = 0;
            this.player.counters[18] = 0;
            this.player.counters[19] = 0;
            return;
        }
        countDownRecovery();
    }
    private void countDownRecovery()
    {
        // counters[14] is shared, so reaching 0 resets both detectors. Starting from 0, it goes
        // below 0 and resets neither.
        if(--this.player.counters[14] != 0)
            return;
        this.player.counters[18] = 0;
        this.player.counters[19] = 0;
    }
	private void clearGuard()
    {
        this.animFrame2 = 0;
        return;
    }
	private byte stepBack()
    {
        this.loadFrame(39, 1);
        // The sound id is 37 plus the low two bits of moveVariant, as in tryGrab. This method
        // always returns 0.
        this.playHitSound((FighterState)null, 0x25 + (this.player.moveVariant & 3));
        return 0;
    }
	private void updateMode()
    {
            // throwFlag takes priority over the wait timer, which mirrors into counters[7] as in
            // updateThrow2.
            if (this.player.throwFlag != 0) {
                updateThrow2();
                return;
            }
            if (this.player.waitTimer != 0) {
                if(--this.player.waitTimer != 0){
                    this.player.counters[7] = this.player.waitTimer;
                }
                return;
            }
            switch(this.player.actionGroup)
            {
            case 0:
                updateNeutral();
                break;
            case 1:
                updateCrouchMode();
                break;
            default:
                break;
        }
    }
	
	private void updateNeutral()
	{
        if (this.player.actionMode == 0){
			updateGround2();
		} else {
			updateAerial();
		}
	}
    private void updateGround2()
    {
        updateGroundSequence();
    }
    
	private void updateGroundSequence()
    {
        switch(this.player.step)
        {
        case 0:
            this.player.boxX = -29;
            this.player.boxY = 53;
            this.player.boxWidth = 44;
            this.player.boxHeight = 16;
            this.player.counters[0] = 0;
            this.player.counters[1] = 0;
            this.player.counters[3] = 0;
            this.player.counters[2] = 0;
            // keyState &= 0xc is an assignment inside the test. For a player-controlled fighter it
            // clears every keyState bit except 0x4 and 0x8, and later reads this frame see only
            // those two. && binds tighter than ||, so a CPU fighter needs autoAction and a player
            // needs one of the two bits.
            if(this.player.playerControlled == 0 && this.player.autoAction != 0 || this.player.playerControlled != 0 && (this.player.keyState &= 0xc) != 0)
            {
                if(this.tryThrow((byte)0) == 0)
                {  
                   this.player.step++;
                    this.chooseAnimation();
                    this.playHitSound((FighterState)null, 37);
                 }else {
                this.player.step = 2;
                if(this.player.playerControlled != 0){
                    // With bit 0x8 the fighter faces 0, otherwise it faces 1. A CPU fighter takes
                    // side ^ 1 instead.
                    if((this.player.keyState & 8) != 0){
                        this.player.facing = 0;
                    }else{
                        this.player.facing = 1;
                    }
                }else{
                    this.player.facing = (byte)(this.player.side ^ 1);
                }
                this.player.actionType = 2;
                this.loadFrame(34, 3);
                }
                break;
            }else {
                this.player.step++;
                this.chooseAnimation();
                this.playHitSound((FighterState)null, 37);
            }

           break;
        case 1:
            this.updateDefense2();
            break;
        case 2:
            if((this.player.animStatus & 0xff) != 0)
            {
                this.player.step++;
                // The attack is aimed opposite to facing.
                this.setAttackState(0, this.player.facing ^ 1, 14);
            }else{
                stepSequence();
            }
            break;
        case 3:
            stepSequence();
            // At low byte 2, facing flips and lastFacing follows, keeping the two equal.
            if((this.player.animStatus & 0xff) == 2)
            {
                this.player.step++;
                this.player.facing ^= 1;
                this.player.lastFacing = this.player.facing;
            }
            break;
        case 4:
            if(this.player.animStatus < 0){
                this.enterStandIdle();
            }else{
                stepSequence();
            }
        break;
        }
    }
    
	private void updateAerial()
    {
	    switch(this.player.moveVariant)
	    {
		    case 0:
			    this.updateDash2();
			    break;
		    case 1:
			    this.updateRun();
			    break;
		    case 2:
			    this.updateJump2();
			    break;
		    default:
			    break;
	    }
    }
	private void updateDash2()
    {
        switch(this.player.step)
        {
            case 0:
                this.player.step++;
                this.player.actionType = 0;
                this.loadFrame(35, 0);
                this.playHitSound((FighterState)null, 37);	
            break;
        case 1:
            if((this.player.animStatus & 0xff) == 0)
            {
                this.player.step++;
                if(this.player.facing != 0){
                    this.player.velocityX = 0xc00;
                    this.player.accelX = 0x80;
                }else{
                    this.player.velocityX = -3072;
                    this.player.accelX = -128;
                }
            }
            stepSequence();
            break;
        case 2:
            stepSteering();
            // Step 2 ends only when velocityX is exactly 0.
            if(this.player.velocityX != 0){
                stepSequence();
            }else{
                this.enterJump2();
            }
        break;
        }
    }
    private void updateRun()
    {
        switch(this.player.step)
        {
        case 0:
            this.player.step++;
            this.player.counters[0] = 1;
            this.player.counters[1] = 1;
            this.player.counters[3] = 0;
            this.player.counters[2] = 0;
            this.chooseAnimation();
            this.playHitSound((FighterState)null, 38);
        break;
        case 1:
            this.updateDefense2();
        break;
        }
    }
	private void updateJump2()
    {
        switch(this.player.step)
        {
        case 0:
            this.player.step++;
            this.player.actionType = 2;
            this.loadFrame(35, 2);
		break;
        case 1:
            if((this.player.animStatus & 0xff) == 0)
            {
                this.player.step++;
                if(this.player.facing != 0){
                    this.player.velocityX = 0x800;
                    this.player.accelX = -16;
                }else{
                    this.player.velocityX = -2048;
                    this.player.accelX = 16;
                }
                this.player.velocityY = 512;
                this.player.accelY = 48;
            }
            this.player.airborne = 1;
            this.stepSequence();
            this.playHitSound((FighterState)null, 39);
		break;
        case 2:
            // Landing is checked only after velocityY goes negative, so the jump cannot end at
            // takeoff.
            if(this.player.velocityY < 0 && this.checkGround() != 0){
                this.enterJump2();
                return;
            }else{
                stepSequence();
                decelerate(this.player);
            }
		break;
        }
    }
   
    private void updateCrouchMode()
    {
        if (this.player.actionMode == 0){
			updateStandMode();
		} else {
			updateStandMode();
		}
	}
private void updateStandMode()
{
    // Only moveVariant 0–2 are handled. Other values leave the fighter untouched.
    switch(this.player.moveVariant)
    {
    case 0:
    case 1:
    case 2:
        if(this.player.actionMode == 0){
            updateWalk();			
        return;
        }else
        {
            this.updateDash2();
        return;
        }
    }
}
	
	
	private void updateWalk()
    {
        switch(this.player.step)
        {
        case 0:
            this.player.step++;
            this.player.counters[0] = 0;
            this.player.counters[1] = 0;
            this.player.counters[3] = 0;
            this.player.counters[2] = 0;
            this.chooseAnimation();
            this.playHitSound((FighterState)null, 37);
        break;
        case 1:
            this.updateDefense2();
        break;
        }
    }
	private void updateDefense2()
    {
        int curHP = this.player.animStatus;
               if(curHP < 0){
                this.finishAttack();
                return;
            }else if((curHP & 0xff) != 0 && this.player.counters[3] != 0 && this.tryUseBoost() != 0){
                if(this.chooseAttackState() != 0){
                    this.runAttackState();
                    return;
                }else{
                    this.playHitSound((FighterState)null, 37 + (this.player.moveVariant & 3));
                    this.chooseAnimation();
                    return;
                }
            }else{
                this.stepSequence();
                return;
            }  
    }
    private void chooseAnimation()
    {
        byte id[] = {
            34, 35, 36, 37
        };
        // Both sides are masked to unsigned 16 bits. The shown callers clear counters[2], so this
        // is never true there and counters[1] decides.
        if((this.player.life & 0xffff) < (this.player.counters[2] & 0xffff))
            this.player.actionType = (byte)this.player.counters[0];
        else
            this.player.actionType = (byte)this.player.counters[1];
        // actionGroup and actionMode must each be 0 or 1, which selects 34–37. A larger index
        // throws.
        this.loadFrame(id[this.player.actionGroup * 2 + this.player.actionMode], this.player.actionType);
    }
	
    
    private void updateThrow2()
    {

            if(this.player.actionType != 0){
                this.updateApproach2();
                return;
            }else if(this.player.waitTimer  != 0){
                this.player.waitTimer--;
                // counters[7] mirrors the wait only while it is nonzero, so it keeps 1 when the
                // wait ends.
                if(this.player.waitTimer != 0){
                    this.player.counters[7] = this.player.waitTimer;
                }
                return;
            }
        switch(this.player.step)
        {
         case 0:
            this.player.moveVariant = 1;
            this.player.step++;
            this.playAnim(0);
		break;
         case 1:
            if(this.player.animStatus < 0){
                this.player.step++;
                if(this.player.facing != 0)
                    this.player.velocityX = 0x700;
                else
                    this.player.velocityX = (short)0xfffff900;
                this.player.accelX = 0;
                this.player.velocityY = 0x400;
                this.player.accelY = 0xc0;
                // counters[6] = 240 is the horizontal travel allowed from the start x stored in
                // counters[5]. Step 3 checks both.
                this.player.counters[6] = 0xf0;
                this.player.airborne = 1;
                this.player.counters[5] = highWord(this.player.posX);
                this.playAnim(1);
            }else{
                this.stepSequence();
            }
		break;
         case 2:
            // Step 2 holds until velocityY turns negative, then zeroes vertical motion for the
            // level leg.
            if(this.player.velocityY < 0){
                this.player.step++;
                this.player.velocityY = 0;
                this.player.accelY = 0;
                this.playAnim(2);
                this.player.bounceCount += 2;
            }
            decelerate(this.player);
		break;
        case 3:
            int xDiff = 0;
            if((xDiff = highWord(this.player.posX) - this.player.counters[5]) < 0){
                xDiff = -xDiff;
            }
            // Both sides are compared as unsigned 16-bit values. The fall starts after 240 pixels
            // of travel, or when wallContact or edgeContact equals facing + 1 (1 for facing 0, 2
            // for facing 1).
            if((this.player.counters[6] & 0xffff) <= (xDiff & 0xffff) || this.player.wallContact == this.player.facing + 1 || this.player.edgeContact == this.player.facing + 1)
            {
                this.player.step++;
                // accelY goes back to the 0xc0 used at launch for the fall.
                this.player.accelY = 0xc0;
                this.playAnim(1);
            }
            stepSequence();
            decelerate(this.player);
		break;
        case 4:
            if(this.checkGround() != 0){
                this.enterJump2();
                return;
            }else{
            decelerate(this.player);
            return;
            }
        default:
		break;
        }
    
    }
    
	/**
	 * The frame set is 40 + moveVariant. updateThrow2 sets moveVariant to 1 first, giving set 41.
	 */
	private void playAnim(int animIndex)
    {
        this.loadFrame(40 + this.player.moveVariant, animIndex);
    }
	
    
	
	private void updateApproach2()
    {

        switch(this.player.step)
        {
            case 0:
            setupApproach();
            break;

            case 1:
                if((this.player.animStatus & 0xff) == 0)
                {
                    this.player.step++;
                    this.player.airborne = 1;
                }
                this.stepSequence();
            return;
            case 5:
                this.updateGuardSequence();
            return;

            case 2:
                this.applyVelocity2();
                if(this.checkGround() != 0){
                    this.enterJump2();
                    return;
                }else{
                    if(this.player.wallContact == 2);
                    if((this.player.animStatus & 0xff) != 0){
                        this.player.step++;
                    }else{
                        this.stepSequence();
                    }
                }
            return;
            case 3:
                this.applyVelocity2();
                if(this.checkGround() != 0){
                    this.enterJump2();
                    return;
                }else{
                    if(this.player.wallContact != 0);
                    // Once landed is set, the fighter starts recovery type 4 with no wait and
                    // moves to step 4.
                    if(this.player.landed != 0){
                        this.player.recoverType = 4;
                        this.player.step++;
                        this.player.recovering = 1;
                        this.player.waitTimer = 0;
                        this.stepSequence();
                    }
                }
            return;
            case 4:
                 if(this.player.animStatus < 0){
                // Step 5 dispatches on counters[9] through updateGuardSequence: 0 drifts and
                // lands, 1 counters, 2 retreats.
                this.player.step++;
                this.player.subStep = 0;
                byte side;
                // The launch is used only when the upper word of posY is at least 64 and the
                // opponent's downFlag is clear.
                if(64 <= highWord(this.player.posY) && this.player.fighterState.downFlag == 0){
                    boolean reverse = false;
                    if((side = this.classifyDistance()) < 0){
                        // away from both screen edges: pick the direction at random
                        int j = this.random.nextInt() & 0xf;
                        int k = 1 << j;
                        // j is 0–15 and 0x5555 has the even bits set, so reverse happens exactly
                        // when j is even, half the time.
                        if((0x5555 & k) != 0){
                            reverse = true;
                        }
                    }else if(this.player.facing != side){
                        reverse = true;
                    }
                    if(reverse){
                        this.player.counters[9] = 2;
                        // Below 112 (upper word, unsigned) the launch speed is 0x500, otherwise
                        // 0x700. The reverse branch also uses the smaller accelX, 0x2c against
                        // 0x50.
                        if((highWord(this.player.posY) & 0xffff) < 112){
                            this.player.velocityX = 0x500;
                        }else{
                            this.player.velocityX = 0x700;
                        }
                        this.player.accelX = 0x2c;
                        this.player.velocityY = 0x800;
                        this.player.accelY = 0x80;
                    }else{
                        this.player.counters[9] = 1;
                        if((highWord(this.player.posY) & 0xffff) < 112){
                            this.player.velocityX = 0x500;
                        }else{
                            this.player.velocityX = 0x700;
                        }
                        this.player.accelX = 0x50;
                        this.player.velocityY = 0x800;
                        this.player.accelY = 0x80;
                    }
                    // The speeds above are written positive and negated when reverse XOR facing is
                    // nonzero. With facing 0 or 1, that means exactly one of the two is set.
                    if(((reverse ? 1 : 0) ^ this.player.facing) != 0){
                        this.player.velocityX = (short)-this.player.velocityX;
                        this.player.accelX = (short)-this.player.accelX;
                    }
                    this.loadFrame(43, 2 + (reverse ? 1 : 0));
                    this.player.subStep = 0;
                }else{
                    if((side = this.classifyDistance()) >= 0){
                        this.player.facing = (byte)(side ^ 1);
                    }
                    this.player.counters[9] = 0;
                    if(this.player.facing != 0){
                        this.player.velocityX = -128;
                    }else{
                        this.player.velocityX = -128;
                    }
                    this.player.accelX = 5;
                    this.player.velocityY = 0;
                    this.player.accelY = 0x48;
                    this.loadFrame(43, 1);
                }
            }else{
                this.stepSequence();
            }
        break;
            default:
            break;
        }
    
    }
   
	private void setupApproach()
    {
        byte byteOffsets[] = new byte[] {
            81, 76, 71, 82, 81, 74, 97, 85, 78, 105, 
            94, 97
        };
        byte byteOffsets2[] = new byte[] {
            60, 54, 48, 53, 60, 57, 58, 56, 48, 53, 
            62, 10
        };
        byte byteOffsets3[] = new byte[] {
            53, 64, 65, 66, 53, 73, 87, 70, 91, 109, 
           69, 104
        };
        FighterState actor = this.player.fighterState;
        this.player.step++;
        // Shift binds looser than minus, so this is (actorX - playerX) << 3, then cut to 90%. A
        // 40-pixel gap gives 320, then 288.
        this.player.velocityX = (short)(highWord(actor.posX) - highWord(this.player.posX) << 3);
        this.player.velocityX = (short)(this.player.velocityX * 90 / 100);
	
		 // The offset comes from one of three 12-entry tables, chosen by airborne, then
		 // tileFlags[12], then neither. characterId must be 0–11 or the lookup throws. Only the
		 // airborne case is cut to 80%.
		 if(actor.airborne != 0){
			this.player.velocityY = (short)((byteOffsets3[(int)actor.characterId] + highWord(actor.posY)) - highWord(this.player.posY));
            this.player.velocityY = (short)(this.player.velocityY * 80 / 100);
		 }else if(actor.frameAnimator.tileFlags[12] != 0){
			this.player.velocityY = (short)((byteOffsets2[(int)actor.characterId] + highWord(actor.posY)) - highWord(this.player.posY));
		 }else{
			this.player.velocityY = (short)((byteOffsets[(int)actor.characterId] + highWord(actor.posY)) - highWord(this.player.posY));
		}
	
        // This applies to every table case. For example, offset 60, actor y 100 and player y 120
        // give 40, then 320.
        this.player.velocityY <<= 3;
        this.player.accelY = 0x400;
        this.player.landed = 0;
        // counters[8] = 0 puts applyVelocity2 back in its rising phase. counters[9] = 0 is the
        // default branch for updateGuardSequence until step 4 sets it.
        this.player.counters[8] = 0;
        this.player.counters[9] = 0;
        this.loadFrame(43, 0);
    }
    
	private byte classifyDistance()
    {
        // animIndex2 is taken as the left end of a 320-wide span. The result is 0 within 96 of the
        // left end, 1 within 96 of the right end, and -1 between them. With animIndex2 = 0, x < 96
        // gives 0 and x > 224 gives 1.
        if(highWord(this.player.posX) < this.animIndex2 + 96)
            return 0;
        else if(highWord(this.player.posX) > this.animIndex2 + 320 - 96)
            return 1;
        else
            return -1;
    }

    

    
	private void updateGuardSequence()
    {

        switch(this.player.counters[9])
        {
        case 0:
            this.decelerate(this.player);
            if(this.player.wallContact != 0)
                this.player.velocityX = 0;
            if(this.player.velocityY < 0 && this.checkGround() != 0)
                this.enterJump2();
            else
               this.stepSequence();
            return;
        case 1:
            this.updateCounter2();
            return;
        case 2:
            this.updateRetreat2();
            return;	
        }
    }
    private void updateCounter2()
    {
       
        if(this.player.waitTimer != 0)
            this.player.waitTimer--;
        else {
        switch(this.player.subStep)
        {
         case 0:
            if((this.player.animStatus & 0xff) !=0)
            {
                this.player.subStep++;
                if(this.player.playerControlled == 0)
                {
                    // nextInt() & 0xff is never negative, so counters[20] is 12–19. A CPU fighter
                    // rolling 12–17 (6 of 8 values) skips subStep 1 entirely.
                    this.player.counters[20] = 12 + Math.abs(this.random.nextInt() & 0xff) % 8;
                    if(this.player.counters[20] < 18)
                        this.player.subStep++;
                }
            }
            this.stepSequence();
		break;
        case 1:
            this.decelerate(this.player);
            if(this.player.playerControlled != 0)
            {
                if((this.player.keyState & 0x70) != 0 || (this.player.keyState & 0x4000) != 0)
                {
                    this.loadFrame(43, 4);
                    this.player.subStep++;
                }
            }else {
            // The post-decrement tests the old value, so this fires once the counter is below 0. A
            // start of 18 takes 20 frames.
            if(this.player.counters[20]-- < 0)
            {
                this.loadFrame(43, 4);
                this.player.subStep++;
            }
            }
            if(this.player.wallContact != 0)
                this.player.velocityX = 0;
            if(this.checkGround() != 0)
                this.enterJump2();
            else
                this.stepSequence();
		break;
        case 2:
            this.decelerate(this.player);
            if(this.player.wallContact != 0)
                this.player.velocityX = 0;
            if(this.checkGround() != 0)
                this.enterJump2();
            else
                this.stepSequence();
		break;
        }
        }
    }
    
	private void updateRetreat2()
    {

        if(this.player.waitTimer != 0)
            this.player.waitTimer--;
        else {
        switch(this.player.subStep)
        {
        case 0:
            if((this.player.animStatus & 0xff) == 0)
            {
                this.player.subStep++;
                // This is the same 12–19 roll, but a CPU fighter skips subStep 1 only on 12–14 (3
                // of 8). The roll is also made for player-controlled fighters, who never read it.
                this.player.counters[20] = 12 + Math.abs(this.random.nextInt() & 0xff) % 8;
                if(this.player.playerControlled == 0 && this.player.counters[20] < 15)
                    this.player.subStep++;
            }
            this.stepSequence();
		break;
        case 1:
            this.decelerate(this.player);
            if(this.player.wallContact != 0);
            if(this.player.playerControlled != 0)
            {
                if((this.player.keyState & 0x70) != 0 || (this.player.keyState & 0x4000) != 0)
                {
                    this.loadFrame(43, 4);
                    // Only a player-controlled fighter turns around when leaving the retreat. The
                    // CPU path keeps its facing.
                    this.player.facing ^= 1;
                    this.player.subStep++;
                }
            }else{
            if(this.player.counters[20]-- < 0)
            {
                this.loadFrame(43, 4);
                this.player.subStep++;
            }
            }
            if(this.checkGround() != 0)
                this.enterJump2();
            else {
            if((this.player.animStatus & 0xff) == 0)
                this.stepSequence();
            }
		break;
        case 2:
            this.decelerate(this.player);
            // Ground contact here ends in enterStandIdle, where the other branches use enterJump2.
            if(this.checkGround() != 0)
                this.enterStandIdle();
            else
               this.stepSequence();
		break;
        }
        }
    }
    
    private void applyVelocity2()
    {
        // Velocities are shifted left 8 before adding, so 0x800 moves the position by 0x80000,
        // which is 8 in the upper 16 bits read through highWord.
        this.player.posX += this.player.velocityX << 8;
        this.player.posY += this.player.velocityY << 8;
        // rise while the upward push lasts, then fall with growing speed
        if(this.player.counters[8] == 0)
        {
            // With accelY at 0x400 from setupApproach, this adds 1024, 960, … 64, 0 over 17
            // frames. The next decrement goes below 0, which clears accelY and sets counters[8].
            // After that each frame subtracts 0, 64, 128, and so on. counters[8] must be 0 at the
            // start, which setupApproach ensures.
            this.player.posY += this.player.accelY << 8;
            if((this.player.accelY -= 64) < 0)
            {
                this.player.accelY = 0;
                this.player.counters[8]++;
            }
        }else{
            this.player.posY -= this.player.accelY << 8;
            this.player.accelY += 64;
        }
    }

}
