/*
 * Runs a chain of balls that moves along a path of interleaved x,y points, with every path
 * position held in 10-bit fixed point (point index << 10). New balls wait in pendingBalls until
 * pushFront moves them onto the path. Shots (Camera objects) enter through attachProjectile and
 * updateProjectile, which inserts a ball and calls tryChainRemove to remove runs of three or more.
 * update, moveChain and applyPushback then move, push back and close gaps, and later rounds remove
 * the groups. The static game and state come from the constructor and init. startPath must run
 * before begin, because begin and the speed code read levelParams and the path length.
 */
package FenneVex;

import javax.microedition.lcdui.Graphics;

public final class BallTrack {
	/**
	 * Static fields, so every instance shares the screen and level; the last constructor call and
	 * the last init call decide what they point to.
	 */
	private static GameScreen2 game;
	private static GameLevel state;
	/**
	 * Replaced by the array given to startPath or setPathOffset; the code reads indices 0 to 16
	 * and 22 to 25.
	 */
	private int[] levelParams = new int[29];
	private int levelIndex;
	/**
	 * Shots travelling into the chain; each is released when its insertion completes or when its
	 * ball is removed.
	 */
	private ListNode projectiles = new ListNode();
	/**
	 * Balls on the path, walked from first through prev links; first holds the smallest position,
	 * and each later ball lies at least 11264 (11 points) beyond it.
	 */
	public ListNode balls = new ListNode();
	/**
	 * Balls queued before the path start; pushFront moves them onto the path and removeFinished
	 * returns balls here.
	 */
	private ListNode pendingBalls = new ListNode();
	/**
	 * Per-slot elapsedTicks of the last fireAt call; fireTimers requires the slot's interval to
	 * pass since then.
	 */
	private int[] lastShotTimes = new int[4];
	/**
	 * stallTimer, slowTimer and freezeTimer are counted down by delta in update; stall holds the
	 * head still, slow quarters the target speed, and freeze pushes the front ball back.
	 */
	private int stallTimer;
	private int slowTimer;
	private int freezeTimer;
	private int shotsFired;
	private int acceleration;
	private int currentSpeed;
	/**
	 * Fixed-point position of the ball that moveChain finds as the end of the linked group; it
	 * drives the danger hints and computeSpeed.
	 */
	private int frontPosition;
	private boolean finishing;
	private boolean chainActive;
	/**
	 * pathFixedLength minus levelParams[0]; once the chain passes this point it slows and warning
	 * trails appear.
	 */
	private int dangerLine;
	private int nextHintTime;
	private int scrollPos;
	private boolean paused;
	private int spawnTime;
	/**
	 * Ranges 0 to 2; setProgress derives it from how far the last ball has passed the danger line.
	 */
	public int intensity;
	private int progress;
	/**
	 * Set per color by onBallHit, cleared at the start of each chain removal, read by awardPoints
	 * to add labels.
	 */
	private boolean[] comboFlags = new boolean[4];
	/**
	 * These statics are all derived from state.pixelScale in init, so init must run before any
	 * speed or scoring step.
	 */
	private static int maxBurst;
	private static int scoreFactor;
	private static int slowStep;
	private static int minCharge;
	private static int speedUpStep;
	private static int speedRiseStep;
	private static int minBonusTime;
	private static int maxSpeedThreshold;
	/**
	 * Scratch arrays reused by drawTrail, drawScores, attachProjectile and findNearest.
	 */
	private int[] pointBuffer = new int[2];
	private int[] vectorBuf = new int[3];
	private int[] vectorBuf2 = new int[3];
	private int[] vectorBuf3 = new int[3];
	private int[] lookupResult = new int[1];
	/**
	 * pathPoints holds x then y for each point. pathLength counts the points, pathFixedLength is
	 * that count << 10, and pathEndPos is the last point's position.
	 */
	private int[] pathPoints = null;
	private int pathLength = 0;
	private int pathEndPos = 0;
	private int pathFixedLength = 0;

	BallTrack(GameScreen2 screen) {
		BallTrack.game = screen;
		this.reset();
	}

	public final void reset() {
		this.releaseAll();
	}

	/**
	 * Each constant is a fixed amount divided by pixelScale; the first six are kept at least 1.
	 * With pixelScale 1024: maxBurst 686, slowStep 68, speedUpStep 20, speedRiseStep 3,
	 * minBonusTime 65536, maxSpeedThreshold 51200.
	 */
	public static final void init(GameLevel level) {
		state = level;
		int pixelScale = state.pixelScale;
		maxBurst = Math.max(1, 702464 / pixelScale);
		scoreFactor = Math.max(1, 1053696 / pixelScale);
		slowStep = Math.max(1, 69632 / pixelScale);
		minCharge = Math.max(1, 351232 / pixelScale);
		speedUpStep = Math.max(1, 20480 / pixelScale);
		speedRiseStep = Math.max(1, 3072 / pixelScale);
		minBonusTime = 67108864 / pixelScale;
		maxSpeedThreshold = 52428800 / pixelScale;
	}

	/**
	 * Each loop reads the next link before releasing the current node, because the release can
	 * unlink it. The list heads are reset only after all three lists are drained.
	 */
	public final void releaseAll() {
		ListNode node = this.balls.first;
		while (node != null) {
			Bubble ball = node.value;
			node = node.prev;
			this.removeBall(ball);
		}

		node = this.pendingBalls.first;
		while (node != null) {
			Bubble ball = node.value;
			node = node.prev;
			this.removeBall(ball);
		}

		node = this.projectiles.first;
		while (node != null) {
			Camera projectile = (Camera) node.value;
			node = node.prev;
			this.releaseProjectile(projectile);
		}

		ListNode.reset(this.projectiles);
		ListNode.reset(this.balls);
		ListNode.reset(this.pendingBalls);
	}

	/**
	 * Clamps the index into the path. For example, index 500 on a 300-point path reads point 299.
	 */
	private final void getPathPoint(int index, int[] out) {
		int[] src = this.pathPoints;
		int count = this.pathLength;
		if (index < 0) {
			index = 0;
		}
		if (index >= count) {
			index = count - 1;
		}

		out[0] = src[index << 1];
		out[1] = src[(index << 1) + 1];
	}

	/**
	 * The offset argument becomes the path's point count through setPoints. If levelParams[0] is
	 * zero or negative, the danger line falls back to one point before the end. Example: 300
	 * points give length 307200, and params[0] = 51200 gives dangerLine 256000.
	 */
	public final void startPath(int offset, int[] params, int index) {
		this.setPoints(game.getPath(index), offset);
		this.levelParams = params;
		this.levelIndex = index;
		this.dangerLine = this.pathFixedLength - this.levelParams[0];
		if (this.dangerLine >= this.pathFixedLength) {
			this.dangerLine = this.pathFixedLength - 1024;
		}
	}

	/**
	 * Same as startPath but keeps the current levelIndex, which checkHit uses for shot anchors.
	 */
	public final void setPathOffset(int offset, int[] params, int index) {
		this.setPoints(game.getPath(index), offset);
		this.levelParams = params;
		this.dangerLine = this.pathFixedLength - this.levelParams[0];
		if (this.dangerLine >= this.pathFixedLength) {
			this.dangerLine = this.pathFixedLength - 1024;
		}
	}

	/**
	 * spawnTime is set far in the past and each lastShotTimes entry 1000 ticks back, so the first
	 * hint and the first timed shots are not held back. releaseAll runs before spawning because
	 * spawnBall picks its base color from whatever the lists still hold. levelParams[4] = 0 means
	 * an endless supply, with 10 balls queued first.
	 */
	public final void begin() {
		this.nextHintTime = 0;
		this.spawnTime = state.getElapsedMs() - 1000000;
		this.scrollPos = 0;

		for (int i = 0; i < 4; ++i) {
			this.lastShotTimes[i] = state.elapsedTicks - 1000;
		}

		this.intensity = 0;
		this.releaseAll();
		int count = this.levelParams[4];
		if (count == 0) {
			count = 10;
		}

		for (int i = 0; i < count; ++i) {
			this.spawnBall();
		}

		this.stallTimer = 0;
		this.slowTimer = 0;
		this.freezeTimer = 0;
		this.shotsFired = this.levelParams[4];
		this.paused = false;
		this.frontPosition = 0;
		this.finishing = false;
		this.acceleration = this.levelParams[12];
		this.currentSpeed = 0;
		this.progress = 0;
		this.computeSpeed();
	}

	/**
	 * In a bonus level maxSpeedThreshold replaces levelParams[2] as the distance base. The budget
	 * shrinks by the front's share of the path in 1024ths, and at zero or below the speed falls
	 * back to levelParams[1]. Otherwise a root of a quadratic in the budget is computed with >>5
	 * scaling to stay within int range. It is offset by 18874368/pixelScale, then about a tenth of
	 * it (102/1024) is added to the base speed.
	 */
	private final void computeSpeed() {
		int base = state.bonusLevel ? maxSpeedThreshold : this.levelParams[2];
		int fixedLength = this.pathFixedLength;
		int budget = (fixedLength >> 5) * (base >> 5) / 100;
		if (this.frontPosition > 0) {
			budget -= (this.frontPosition << 10) / fixedLength;
			if (budget <= 0) {
				this.currentSpeed = this.levelParams[1];
				return;
			}
		}

		// fixed-point root of the quadratic giving the start speed
		int base2 = 20480 + this.levelParams[1];
		int halfTerm = (-base2 + (FixedMath.sqrt(((base2 >> 5) * base2 >> 5) - (-20 * budget << 2)) << 5)) >> 1;
		int adjusted = halfTerm + 18874368 / state.pixelScale;
		this.currentSpeed = this.levelParams[1] + (adjusted * 102 >> 10);
	}

	/**
	 * Cancels all shots, then gives each ball ticks = currentSpeed >> 8 (for example 2048 gives
	 * 8), which advance() then uses as its per-call step.
	 */
	public final void applySpeed() {
		ListNode projectileNode = this.projectiles.first;
		while (projectileNode != null) {
			Camera projectile = (Camera) projectileNode.value;
			projectileNode = projectileNode.prev;
			this.releaseProjectile(projectile);
		}

		ListNode ballNode = this.balls.first;
		while (ballNode != null) {
			Bubble ball = ballNode.value;
			ballNode = ballNode.prev;
			ball.ticks = this.currentSpeed << 2 >> 10;
		}
	}

	private final void releaseProjectile(Camera projectile) {
		if (projectile == null) {
			return;
		}
		game.releaseEffect(projectile);
	}

	/**
	 * A ball with a shot still in flight first completes that shot through jumpToEnd and
	 * updateProjectile, so the shot's ball is inserted before the parent is released. A null
	 * parent is ignored by releaseProjectile.
	 */
	private final void removeBall(Bubble ball) {
		if (ball == null) {
			return;
		}

		Camera parent;
		if ((parent = ball.parent) != null) {
			Camera.jumpToEnd(parent);
			if (ListNode.findNode(this.projectiles, null, parent) != null) {
				this.updateProjectile(parent);
			}
		}

		this.releaseProjectile(parent);
		Bubble.setFlag(ball, false);
		game.releaseBall(ball);
	}

	/**
	 * Counts the seed plus all same-color neighbours reached through getNext and getPrevious with
	 * the true argument. out[0] holds the farthest ball in the getNext direction and out[1] the
	 * farthest in the getPrevious direction. A seed of another color returns 0 and leaves out
	 * unchanged. Example: colors A A seed(A) B gives 3.
	 */
	private final int countChain(Bubble seed, int color, Bubble[] out) {
		if (seed.frameIndex != color) {
			return 0;
		} else {
			int count = 1;
			Bubble left = seed;

			Bubble next;
			while ((next = Bubble.getNext(left, true)) != null) {
				if (next.frameIndex != color) {
					break;
				}

				left = next;
				++count;
			}

			Bubble right = seed;

			Bubble prev;
			while ((prev = Bubble.getPrevious(right, true)) != null) {
				if (prev.frameIndex != color) {
					break;
				}

				right = prev;
				++count;
			}

			out[0] = left;
			out[1] = right;
			return count;
		}
	}

	/**
	 * Effect rings are placed at multiples of a third of frameWidths[3] while under 33 points. The
	 * angle step is radius*360/step, so the k-th ring gets k evenly spaced effects, each jittered
	 * by up to 10 pixels. ring is incremented twice per pass, so the third argument runs 7, 11, 15
	 * and so on.
	 */
	private final void explode(Bubble seed) {
		int x = seed.posX;
		int y = seed.posY;
		state.overlay.spawnScore(x, y, 5);
		int maxRadius = 33 << 10;
		int radius = (game.frameWidths[3] << 10) / 3;
		int step = radius;

		for (int ring = 0; step < maxRadius; step += radius) {
			++ring;
			int count = radius * 360 / step;

			for (int a = 0; a < 360; a += count) {
				int jitterX = GameScreen2.randomInt(21) - 10 << 10;
				int jitterY = GameScreen2.randomInt(21) - 10 << 10;
				state.overlay.spawnScore(x + (step * FixedMath.cos(a) >> 10) + jitterX, y + (step * FixedMath.sin(a) >> 10) + jitterY, (ring << 1) + 5);
			}

			++ring;
		}

		state.overlay.spawnScore(seed.posX, seed.posY, 0);
		// Idle balls within half the blast radius are collected and appended to state.balls;
		// tryChainRemove later gives those entries its chain level and points.
		ListNode next = this.balls.first;

		while (next != null) {
			Bubble ball = next.value;
			next = next.prev;
			if (ball.phase == 0 && Bubble.isNear(ball, seed, 33 << 9)) {
				Bubble.setVelocity(ball, state.chainLevel, state.chainPoints);
				state.balls[state.ballCount++] = ball;
				this.collectBall(ball);
				state.overlay.spawnScore(ball.posX, ball.posY, 0);
			}
		}
	}

	/**
	 * Color 0 explodes, color 3 starts a 150 freeze only while balls remain, and color 1 sets an
	 * 800 slow unless the slow already exceeds 1000. Color 2 only sets its label flag.
	 */
	public final void onBallHit(Bubble ball) {
		int color = Bubble.getColor(ball);

		this.comboFlags[color] = true;
		if (color == 0) {
			this.explode(ball);
		} else if (color == 3) {
			if (this.balls.size > 0) {
				this.freezeTimer = 150;
			}
		} else if (color == 1 && this.slowTimer < 1000) {
			this.slowTimer = 800;
		}
	}

	public final void activateBalls() {
		ListNode next = this.balls.first;

		while (next != null) {
			Bubble ball = next.value;
			next = next.prev;
			if (ball.phase == 0) {
				ball.phase = 1;
				state.countBall(ball, false);
			}
		}
	}

	/**
	 * Percentage of the path covered by the last ball; for example, progress 153600 on a 307200
	 * path gives 50.
	 */
	public final int getProgress() {
		return this.progress * 100 / this.pathFixedLength;
	}

	/**
	 * Balls already in a removal phase are skipped, so a ball reached by both an explosion and a
	 * run is counted once. scrollPos records the last collected ball's position, and drawScores
	 * later starts from there.
	 */
	private final void collectBall(Bubble ball) {
		if (ball.phase > 0) {
			return;
		}
		state.countBall(ball, false);
		state.runStats[1]++;
		state.removedCount++;
		// Running sums of the collected balls' positions; awardPoints divides them to centre the
		// labels.
		state.removedSumX += ball.posX;
		state.removedSumY += ball.posY;
		this.scrollPos = ball.angle;
		Bubble.startPhase(ball);

		if (Bubble.getColor(ball) != 4) {
			state.onBallRemoved(ball);
		}
	}

	/**
	 * Points are 10 per ball, plus the shot bonus, plus 100 per chain level. From the fifth combo
	 * on, a ball removal with no chain level adds 100 + 10*(comboCount-5); for example, 3 balls at
	 * combo 6 give 30 + 110 = 140. The early return for a zero count also keeps the centroid
	 * division below from dividing by zero.
	 */
	public final void awardPoints(Bubble ball, int removedCount, int chainLevel, int bonus, byte tier) {
		if (removedCount == 0) {
			return;
		}

		String label;
		int points = removedCount * 10 + bonus + chainLevel * 100;
		boolean comboBonus = false;
		if (state.comboCount > 4 && chainLevel == 0) {
			comboBonus = true;
			int extra = 100 + 10 * (state.comboCount - 5);
			points += extra;
			state.comboTime += extra;
		}

		state.chainPoints += points;
		state.addScore(points, true);
		if (chainLevel > 0) {
			++state.runStats[4];
		}

		if (bonus > 0) {
			++state.runStats[3];
		}

		label = new StringBuffer().append("+").append(points).toString();
		state.overlay.addLabel(label);
		if (chainLevel > 0) {
			label = new StringBuffer().append(Strings.multiplierPrefix).append(chainLevel + 1).toString();
			state.overlay.addLabel(label);
		}

		// Tier 1 or less gets the low label, tier 2 the middle label, and 3 or more the high
		// label.
		if (bonus > 0) {
			if (tier > 1) {
				if (tier > 2) {
					label = Strings.tierHighText;
					state.overlay.addLabel(label);
				} else {
					label = Strings.tierMidText;
					state.overlay.addLabel(label);
				}
			} else {
				label = Strings.tierLowText;
				state.overlay.addLabel(label);
			}
		}

		if (comboBonus) {
			label = new StringBuffer().append(Strings.comboText).append(state.comboCount).toString();
			state.overlay.addLabel(label);
		}

		if (this.comboFlags[1]) {
			label = Strings.flagTextA;
			state.overlay.addLabel(label);
		}

		if (this.comboFlags[3]) {
			label = Strings.flagTextB;
			state.overlay.addLabel(label);
		}

		if (this.comboFlags[2]) {
			label = Strings.flagTextC;
			state.overlay.addLabel(label);
		}

		// The label position is the mean of the collected positions that collectBall summed since
		// tryChainRemove zeroed them.
		int centerX = state.removedSumX / removedCount;
		int centerY = state.removedSumY / removedCount;
		int color = GameScreen2.evBallColors[ball.frameIndex];
		state.overlay.layoutLabels(centerX, centerY, color, 0, 0, 100);
	}

	/**
	 * The seed carries its chain level in velX and its starting chain points in velY. The shared
	 * removal counters are reset only once a run of three or more is confirmed; a shorter run
	 * returns false with state untouched.
	 */
	private final boolean tryChainRemove(Bubble searchStartBall) {
		Bubble[] chainBubbles = new Bubble[2];
		int chainLevel = searchStartBall.velX;
		int searchBallChainLength = this.countChain(searchStartBall, searchStartBall.frameIndex, chainBubbles);
		Bubble chainBubbleLeft = chainBubbles[0];
		Bubble chainBubbleRight = chainBubbles[1];
		if (searchBallChainLength >= 3) {
			state.removedCount = 0;
			state.removedSumX = 0;
			state.removedSumY = 0;
			state.chainLevel = chainLevel;
			state.chainPoints = searchStartBall.velY;
			state.ballCount = 0;
			for (int i = 0; i < 4; ++i) {
				this.comboFlags[i] = false;
			}

			int bonusSum = 0;
			byte maxTier = 0;
			// The loop runs from out[1] through getNext up to, but not including, the ball past
			// out[0], so every run member is visited once.
			Bubble stopBall = Bubble.getNext(chainBubbleLeft, false);

			// A member whose combo flag is still set counts toward the combo now. Its shot bonus
			// (speed) is summed and its highest colorState[3] becomes the label tier before
			// setSpeed clears them.
			for (Bubble member = chainBubbleRight; member != stopBall; member = Bubble.getNext(member, false)) {
				if (member.flags[1]) {
					member.flags[1] = false;
					++state.comboCount;
				}

				this.collectBall(member);
				bonusSum += member.speed;
				if (member.colorState[3] > maxTier) {
					maxTier = member.colorState[3];
				}

				Bubble.setSpeed(member, 0, (byte) 0);
			}

			this.awardPoints(searchStartBall, state.removedCount, chainLevel, bonusSum, maxTier);
			// Keeps the best chain in runStats[5] and [6]: a higher level wins, and an equal level
			// needs at least as many points.
			if (state.chainLevel > state.runStats[5]
					|| state.chainLevel == state.runStats[5] && state.chainPoints >= state.runStats[6]) {
				state.runStats[5] = state.chainLevel;
				state.runStats[6] = state.chainPoints;
			}

			// Velocities are set only after awardPoints has added to chainPoints. updateGroups
			// later reads them to pass level+1 to the ball that rolls into the gap.
			for (Bubble member = chainBubbleRight; member != stopBall; member = Bubble.getNext(member, false)) {
				Bubble.setVelocity(member, chainLevel, state.chainPoints);
			}

			for (int i = 0; i < state.ballCount; ++i) {
				Bubble.setVelocity(state.balls[i], chainLevel, state.chainPoints);
			}

			state.ballCount = 0;
			state.chainLevel = 0;
			state.chainPoints = 0;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Past 50% progress, both pausing and resuming refresh the freeze and slow timers from
	 * levelParams[14] and [15]. On pause the queued balls go back to the game pool.
	 */
	public final void setPaused(boolean pause) {
		if (this.paused == pause) {
			return;
		}

		if (this.getProgress() > 50) {
			this.freezeTimer = this.levelParams[14];
			this.slowTimer = this.levelParams[15];
		}

		this.paused = pause;
		if (pause) {
			ListNode node = this.pendingBalls.first;

			while (node != null) {
				Bubble ball = node.value;
				node = node.prev;
				game.releaseBall(ball);
			}
		}
	}

	public final void startFreeze() {
		if (this.getProgress() > 50) {
			this.freezeTimer = this.levelParams[14];
		}
	}

	/**
	 * Walks the queue from last through next links, then the path from first, stopping once more
	 * than limit color runs have started. It counts runs of exactly one ball that a color change
	 * closed; the run still open at the end is never counted. Example: A B B C gives 1.
	 */
	private final int countSingleRuns(int limit) {
		int prevFrame = -1;
		int groupCount = 0;
		int run = 0;
		int colorCount = 0;

		ListNode node;
		Bubble ball;

		for (node = this.pendingBalls.last; node != null && colorCount <= limit; node = node.next) {
			ball = node.value;
			int frame = ball.frameIndex;
			if (frame != prevFrame) {
				if (run == 1) {
					++groupCount;
				}

				run = 1;
				++colorCount;
				prevFrame = frame;
			} else {
				++run;
			}
		}

		for (node = this.balls.first; node != null && colorCount <= limit; node = node.prev) {
			ball = node.value;
			int frame = ball.frameIndex;
			if (frame != prevFrame) {
				if (run == 1) {
					++groupCount;
				}

				run = 1;
				++colorCount;
				prevFrame = frame;
			} else {
				++run;
			}
		}

		return groupCount;
	}

	/**
	 * The base color comes from the newest queued ball, else the rearmost path ball, else
	 * colorCount, which forces a random pick.
	 */
	private final void spawnBall() {
		Bubble ball = game.obtainBall();
		if (ball != null) {
			int colorCount = this.levelParams[7];
			int baseColor;
			if (this.pendingBalls.size > 0) {
				baseColor = this.pendingBalls.last.value.frameIndex;
			} else if (this.balls.size > 0) {
				baseColor = this.balls.first.value.frameIndex;
			} else {
				baseColor = colorCount;
			}

			if (baseColor >= colorCount) {
				baseColor = GameScreen2.randomInt(colorCount);
			}

			int sameRun = this.levelParams[6];
			int color;
			// levelParams[5] sets the chance to repeat the base color. levelParams[6] below 10 can
			// also force a repeat when the first scanned run is a lone ball and, unless it is 0,
			// more than that many lone balls lie within ten runs. Otherwise any other color is
			// drawn.
			if (GameScreen2.randomInt(100) <= this.levelParams[5]) {
				color = baseColor;
			} else if (sameRun < 10 && this.countSingleRuns(1) == 1 && (sameRun == 0 || this.countSingleRuns(10) > sameRun)) {
				color = baseColor;
			} else {
				do {
					color = GameScreen2.randomInt(colorCount);
				} while (color == baseColor);
			}

			ball.frameIndex = color;
			Bubble.moveInTrack(ball, this.pendingBalls);
		}
	}

	/**
	 * When the queue is empty it only spawns in endless levels (levelParams[4] = 0) and when not
	 * paused. The queued head is placed at point 1 and moves onto the path only once the rearmost
	 * ball has moved past it and is no longer close by isAngleClose.
	 */
	public final void pushFront() {
		if (this.pendingBalls.size == 0) {
			if (this.levelParams[4] != 0 || this.paused) {
				return;
			}

			this.spawnBall();
		}

		ListNode node;
		if ((node = this.pendingBalls.first) == null) {
			return;
		}

		Bubble ball = node.value;
		this.setBallPos(ball, 1024);
		if (this.balls.size > 0) {
			Bubble head = this.balls.first.value;
			if (ball.angle > head.angle || Bubble.isAngleClose(ball, head, 0)) {
				return;
			}
		}

		state.countBall(ball, true);
		Bubble.advanceTrack(ball);
		Bubble.advance(ball, this.balls);
		Bubble.updateCollision(ball, 1877 + this.currentSpeed);
		ball.combo = 0;
		ball.ticks = 0;
		Bubble.setSpeed(ball, 0, (byte) 0);
		Bubble.setVelocity(ball, 0, 0);
	}

	private final void advanceBalls(int delta) {
		ListNode node = this.balls.first;

		while (node != null) {
			Bubble ball = node.value;
			node = node.prev;
			Bubble.update(ball, delta);
		}

		node = this.projectiles.first;

		while (node != null) {
			Camera projectile = (Camera) node.value;
			node = node.prev;
			Bubble.update(projectile, delta);
		}
	}

	/**
	 * Drops a particle every three quarters of frameWidths[4] path points, for example every 12
	 * points when the width is 16. Each delay grows by pixelScale >> 10 (at least 1), and the
	 * method returns the final delay, which moveChain uses to schedule the next hint.
	 */
	public final int drawTrail(int start, int delay) {
		int index = start;
		int end = this.pathFixedLength >> 10;
		int time = delay;
		int width = game.frameWidths[4];
		int step = (width >> 1) + (width >> 2);
		int timeStep = Math.max(1, 1 * state.pixelScale >> 10);

		while (index < end) {
			this.getPathPoint(index, this.pointBuffer);
			state.overlay.spawnParticleAt(this.pointBuffer[0], this.pointBuffer[1], 0, time);
			index += step;
			time += timeStep;
		}

		return time;
	}

	/**
	 * Steps a fortieth of the path from the last collected position to the end inclusive. The
	 * start is first shifted by the remainder of the distance to the end; for example, with length
	 * 307200 (step 7680), position 100000 shifts by 7520 to 107520.
	 */
	public final int drawScores(int delay) {
		int position = this.scrollPos;
		int fixedLength = this.pathFixedLength;
		int time = delay;
		int step = fixedLength / 40;
		int remainder;
		if ((remainder = (fixedLength - position) % step) != 0) {
			position += remainder;
		}

		String label = "+100";
		int timeStep = Math.max(1, 4 * state.pixelScale >> 10);

		while (position <= fixedLength) {
			this.getPathPoint(position >> 10, this.pointBuffer);
			state.overlay.spawnScore(this.pointBuffer[0], this.pointBuffer[1], time);
			state.overlay.addLabel(label);
			state.overlay.layoutLabels(this.pointBuffer[0], this.pointBuffer[1], 16776960, time + 10, 100, 100);
			position += step;
			time += timeStep;
		}

		return time;
	}

	/**
	 * levelParams[11] keeps adding to acceleration each call, capped at levelParams[16].
	 * levelParams[8] is a divisor in 1024ths, so 2048 halves the speed beyond the danger line.
	 */
	public final void moveChain() {
		if (this.balls.size == 0) {
			return;
		}

		int dangerLine = this.dangerLine;
		int targetSpeed = this.levelParams[1];
		if (this.levelParams[11] != 0) {
			this.acceleration += this.levelParams[11];
			targetSpeed += this.acceleration;
			if (targetSpeed > this.levelParams[16]) {
				targetSpeed = this.levelParams[16];
			}
		}

		if (this.slowTimer != 0) {
			targetSpeed >>= 2;
		}

		// slow the chain down as its front approaches the danger line
		if (this.frontPosition >= this.dangerLine - this.levelParams[10]) {
			if (this.frontPosition < this.dangerLine) {
				// Across the levelParams[10] zone before the line, blend goes from 0 to 1024 and
				// mixes the normal and reduced speeds. Example: halfway through the zone, blend is
				// 512, giving half of each.
				int blend = (this.frontPosition - (this.dangerLine - this.levelParams[10]) << 10) / this.levelParams[10];
				targetSpeed = ((1024 - blend) * targetSpeed >> 10) + blend * targetSpeed / this.levelParams[8];
			} else {
				targetSpeed = (targetSpeed << 10) / this.levelParams[8];
			}
		}

		int percent;
		// In bonus levels, after 300 ticks and below 30% progress, the target rises by up to 3x at
		// 0%, and the speed also climbs by speedUpStep each call.
		if (state.bonusLevel && state.elapsedTicks > 300 && (percent = this.getProgress()) < 30) {
			targetSpeed += (30 - percent) * targetSpeed * 3 / 30;
			if (this.currentSpeed < targetSpeed) {
				this.currentSpeed += speedUpStep;
			}
		}

		// The speed drops by slowStep when above target, then rises by speedRiseStep when below,
		// never overshooting the target.
		if (this.currentSpeed > targetSpeed) {
			this.currentSpeed -= slowStep;
		}

		if (this.currentSpeed < targetSpeed) {
			this.currentSpeed += speedRiseStep;
			if (this.currentSpeed > targetSpeed) {
				this.currentSpeed = targetSpeed;
			}
		}

		int speed = this.currentSpeed;
		Bubble head = this.balls.first.value;
		int headPos = head.angle;
		// Only the rearmost ball is moved directly; the pair walk below pushes each next ball to
		// at least 11264 ahead of the one before, and so on down the chain.
		if (!this.finishing && this.stallTimer == 0) {
			this.setBallPos(head, headPos + speed);
		}

		Bubble front = null;
		ListNode node = this.balls.first;
		while (node != null) {
			Bubble current = node.value;
			if ((node = node.prev) == null) {
				break;
			}

			Bubble following = node.value;
			int followingPos = following.angle;
			int currentPos;
			if ((currentPos = current.angle) > followingPos - 11264) {
				this.setBallPos(following, currentPos + 11264);
				if (!current.flags[0]) {
					current.flags[0] = true;
					state.markScoreA(3);
				}
			}

			// The front is the first ball without the linked flag, or the last ball of a fully
			// linked run; the last path ball is the fallback.
			if (front == null) {
				if (!current.flags[0]) {
					front = current;
					continue;
				}

				if (Bubble.getNext(following, false) == null) {
					front = following;
				}
			}
		}

		if (front == null) {
			front = this.balls.last.value;
		}

		this.frontPosition = front.angle;
		if (this.frontPosition >= dangerLine) {
			int now = state.getElapsedMs();
			// The hint interval falls from 4100 ms at the danger line to 100 ms at the end;
			// halfway between them it is 2100.
			int interval = 100 + 4000 * (this.pathFixedLength - this.frontPosition) / (this.pathFixedLength - this.dangerLine);
			int ticks;
			if ((ticks = state.elapsedTicks) >= this.nextHintTime && now - this.spawnTime >= interval) {
				this.spawnTime = now;
				this.nextHintTime = ticks + this.drawTrail(this.frontPosition >> 10, 0) + 100;
			}
		}
	}

	/**
	 * Walks from the last ball through next links. A ball with combo steps left moves back by
	 * dropCount, and the push carries on: linked followers shift by the same amount, and unlinked
	 * ones are moved back to keep the 11-point gap. A freeze keeps giving the last ball one
	 * maxBurst step each call.
	 */
	public final void applyPushback() {
		this.finishing = false;
		ListNode node;
		if ((node = this.balls.last) == null) {
			return;
		}

		Bubble tail = node.value;
		if (this.freezeTimer != 0) {
			tail.dropCount = maxBurst;
			tail.combo = 1;
		}

		boolean pushing = false;
		int shift = 0;
		while (true) {
			Bubble current = node.value;
			node = node.next;
			int combo;
			if ((combo = current.combo) > 0) {
				shift = current.dropCount;
				this.setBallPos(current, current.angle - shift);
				current.combo = combo - 1;
				pushing = true;
			}

			// After any push, finishing stops moveChain from advancing the head, and the stall
			// lasts at least 20.
			if (node == null) {
				if (pushing) {
					this.finishing = true;
					if (this.stallTimer < 20) {
						this.stallTimer = 20;
					}
				}
				return;
			}

			if (pushing) {
				Bubble following = node.value;
				if (following.flags[0]) {
					this.setBallPos(following, following.angle - shift);
					continue;
				}

				int limit = current.angle - 11264;
				if (following.angle > limit) {
					pushing = true;
					if (!following.flags[0]) {
						following.flags[0] = true;
						state.markScoreA(3);
					}
					shift = following.angle - limit;
					this.setBallPos(following, limit);
					continue;
				}

				pushing = false;
			}
		}
	}

	/**
	 * Walks through getPrevious from start, clearing pending combo flags, ending each such combo
	 * and zeroing its bonus. Once an unlinked ball has been passed, it stops at the first ball
	 * that still has ticks.
	 */
	private final void pullBack(Bubble start) {
		boolean allLinked = true;
		Bubble ball = start;

		while (ball != null) {
			if (ball.flags[1]) {
				ball.flags[1] = false;
				state.endCombo();
				Bubble.setSpeed(ball, 0, (byte) 0);
			}

			if ((ball = Bubble.getPrevious(ball, false)) == null) {
				return;
			}

			if (!ball.flags[0]) {
				allLinked = false;
			}

			if (!allLinked && ball.ticks != 0) {
				break;
			}
		}
	}

	/**
	 * A ball with positive ticks is rolling: it moves back by ticks<<7 (one point per 8 ticks)
	 * together with the linked balls after it, and its shots are re-seated. Its ticks then grow by
	 * delta, so the roll speeds up each call.
	 */
	private final void processRolls(int delta) {
		Bubble moved = null;
		ListNode node = this.balls.first;

		while (node != null) {
			Bubble head;
			int ticks;
			if ((ticks = (head = node.value).ticks) > 0) {
				while (node != null) {
					moved = node.value;
					node = node.prev;
					moved.ticks = 0;
					this.setBallPos(moved, moved.angle - (ticks << 7));

					Camera projectile;
					if ((projectile = moved.parent) != null) {
						Bubble target;
						if ((target = Camera.takeTarget(projectile)) != null) {
							this.moveAlong(target, projectile, false, 0);
						}

						Camera.saveStart(projectile);
					}

					if (!moved.flags[0]) {
						break;
					}
				}

				Bubble last = moved;
				head.ticks = ticks + delta;
				Bubble previous;
				if ((previous = Bubble.getPrevious(head, false)) != null) {
					boolean touched = false;
					int limit = head.angle - 11264;
					if (previous.angle > limit) {
						this.setBallPos(previous, limit);
						touched = true;
					}

					// On contact the pair is linked and the roll stops. A chain removal is tried,
					// with velocity cleared if none happens. The last moved ball then gets a
					// 30-step pushback of chain level times scoreFactor, at least minCharge; for
					// example, level 2 at pixelScale 1024 gives 2058.
					if (touched) {
						state.markScoreA(3);
						previous.flags[0] = true;
						head.ticks = 0;
						if (!this.tryChainRemove(head)) {
							Bubble.setVelocity(head, 0, 0);
						}

						if (last.combo <= 0) {
							last.combo = 30;
							int minimum = minCharge;
							int charge;
							if ((charge = head.velX * scoreFactor) <= minimum) {
								charge = minimum;
							}

							last.dropCount = charge;
						}

						this.pullBack(last);
					}
					continue;
				}

				head.ticks = 0;
				continue;
			}

			node = node.prev;
		}
	}

	/**
	 * True only when nothing is being removed, balls remain, no shot is in flight, no freeze is
	 * running, the last ball has reached the final point, and no ball back through
	 * getPrevious(true) is still rolling.
	 */
	public final boolean hasReachedEnd() {
		if (!this.chainActive && this.balls.size != 0 && this.projectiles.size <= 0 && this.freezeTimer <= 0) {
			Bubble ball = this.balls.last.value;
			if (ball.angle < this.pathEndPos) {
				return false;
			}

			for (; ball != null; ball = Bubble.getPrevious(ball, true)) {
				if (ball.ticks > 0) {
					return false;
				}
			}

			return true;
		}

		return false;
	}

	public final boolean isClear() {
		return this.balls.size == 0 && this.pendingBalls.size == 0;
	}

	public final boolean hasNoBalls() {
		return this.balls.size == 0;
	}

	public final boolean isSpeedSettled() {
		return this.currentSpeed - this.levelParams[1] < slowStep;
	}

	public final boolean isBelowLimit() {
		return this.progress < this.pathEndPos;
	}

	public final void updateProjectiles() {
		ListNode node = this.projectiles.first;

		while (node != null) {
			Camera projectile = (Camera) node.value;
			node = node.prev;
			this.updateProjectile(projectile);
		}
	}

	/**
	 * The shot sits at its anchor's position and is stepped off it in its attached direction. A
	 * ball it pushes gets a tolerance that shrinks to 0 and a gap that grows with the square of
	 * progress; at progress 512 the gap is 2816 (2.75 points). The ball is kept at least that far
	 * ahead, but never moved behind where it started.
	 */
	private final void updateProjectile(Camera projectile) {
		if (projectile == null) {
			return;
		}

		Camera.advanceTarget(projectile);
		Bubble anchor = projectile.target2;
		this.setBallPos(projectile, anchor.angle);
		this.moveAlong(anchor, projectile, projectile.attached, 0);
		Camera.setEnd(projectile, projectile.posX, projectile.posY);
		Camera.step(projectile);
		Bubble pushed;
		if ((pushed = Camera.takeTarget(projectile)) != null) {
			int overlap = FixedMath.roundDown(-(5632 * (1024 - projectile.progress) >> 10) >> 1);
			int startPos = pushed.angle;
			int gap = (projectile.progress * projectile.progress >> 10) * 11264 >> 10;
			this.moveAlong(projectile, pushed, true, overlap);
			if (pushed.angle - projectile.angle > gap) {
				int pos;
				if ((pos = projectile.angle + gap) > startPos) {
					this.setBallPos(pushed, pos);
				} else {
					this.setBallPos(pushed, startPos);
				}
			}
		}

		// At full progress a ball of the shot's color is inserted beside the anchor, and the shot
		// is released even if the pool had no ball.
		if (projectile.progress >= 1024) {
			boolean attached = projectile.attached;
			Bubble ball;
			if ((ball = game.obtainBall()) != null) {
				ball.frameIndex = projectile.frameIndex;
				Bubble.setColor(ball, projectile.colorState[0], false);
				this.setBallPos(ball, projectile.angle);
				Bubble.attachTo(ball, this.balls, anchor, attached);
				state.countBall(ball, true);
				int slot = Camera.minSlotValue(projectile);
				byte multiplier = (byte) projectile.count;
				++this.shotsFired;
				Bubble previous = Bubble.getPrevious(ball, false);
				Bubble next = Bubble.getNext(ball, false);
				Bubble.updateCollision(ball, 1877);
				// The bonus falls linearly with the excess of the slot value over minBonusTime. It
				// is rounded down to tens, at least 10, then multiplied by a multiplier above 1.
				// Example: max 500, travelLimit 200000, excess 50000 give 375, rounded to 370.
				if (slot > 0) {
					int excess;
					if ((excess = slot - minBonusTime) < 0) {
						excess = 0;
					}

					int maxPoints = state.bonusLevel ? 250 : 500;
					int scaled = maxPoints * (state.travelLimit - excess) / state.travelLimit;
					int points;
					if ((points = scaled / 10 * 10) < 10) {
						points = 10;
					}

					if (points > 0) {
						if (multiplier > 1) {
							points *= multiplier;
						}

						Bubble.setSpeed(ball, points, multiplier);
					}
				}

				// comboCount is raised before tryChainRemove so awardPoints counts this shot, and
				// lowered again if nothing is removed.
				++state.comboCount;
				if (!this.tryChainRemove(ball)) {
					--state.comboCount;
					// A same-colored, idle, shot-free neighbour keeps the combo pending and starts
					// a roll, so a later contact in processRolls can still remove the run.
					if (previous != null && !previous.flags[0] && previous.frameIndex == ball.frameIndex
							&& previous.parent == null && previous.phase == 0) {
						ball.flags[1] = true;
						ball.ticks = 1;
					} else if (next != null && !ball.flags[0] && next.frameIndex == ball.frameIndex
							&& next.parent == null && next.phase == 0) {
						ball.flags[1] = true;
						if (next.ticks <= 0) {
							next.ticks = 1;
						}
					} else {
						state.endCombo();
						Bubble.setSpeed(ball, 0, (byte) 0);
					}
				}
			}

			this.releaseProjectile(projectile);
		}
	}

	/**
	 * A shot overlapping one already in flight first forces that one forward, so two insertions do
	 * not land in the same place. The first idle, shot-free ball near the shot is then taken as
	 * the hit ball.
	 */
	public final boolean attachProjectile(Camera shot) {
		Bubble hit = null;
		boolean after = false;
		ListNode node = this.projectiles.first;

		while (node != null) {
			Camera other = (Camera) node.value;
			node = node.prev;
			if (Bubble.isNear(shot, other, 0)) {
				Camera.step(other);
				this.updateProjectile(other);
				break;
			}
		}

		node = this.balls.first;

		while (node != null) {
			Bubble ball = node.value;
			node = node.prev;
			if (!Bubble.isNear(ball, shot, 0) || ball.parent != null || ball.phase != 0) {
				continue;
			}

			FixedMath.setVector(this.vectorBuf, shot.posX - ball.posX, shot.posY - ball.posY, 0);
			this.computeNormal(this.vectorBuf2, ball.angle);
			FixedMath.cross(this.vectorBuf3, this.vectorBuf, this.vectorBuf2);
			// the sign of the cross product tells on which side of the ball the shot landed
			if (after = this.vectorBuf3[2] < 0) {
				Bubble neighbour;
				if ((neighbour = Bubble.getNext(ball, true)) != null && neighbour.parent != null) {
					continue;
				}

				hit = ball;
			} else {
				Bubble neighbour;
				if ((neighbour = Bubble.getPrevious(ball, true)) != null && neighbour.parent != null) {
					continue;
				}

				hit = ball;
			}

			break;
		}

		if (hit != null) {
			Bubble next = Bubble.getNext(hit, false);
			Camera.attachTo(shot, hit, after);
			shot.speed2 = this.levelParams[3];
			if (!after) {
				Bubble.setTarget(shot, hit.target);
			} else if (next != null) {
				Bubble.setTarget(shot, next.target);
			}

			Bubble.advanceTrack(shot);
			Bubble.moveInTrack(shot, this.projectiles);
			return true;
		}

		return false;
	}

	/**
	 * While the shot is still within 5632 (176 << 5) of its last anchor point, it returns false so
	 * one path crossing is not counted twice. Otherwise every 11th point is sampled, and the first
	 * close one records the anchor and the gap between the first ball past it and that ball's
	 * getPrevious neighbour.
	 */
	public final boolean checkHit(Camera shot) {
		int shotX = shot.posX;
		int shotY = shot.posY;
		int[] points = this.pathPoints;
		int count = this.pathLength;
		int anchor;
		if ((anchor = Camera.getAnchor(shot, this.levelIndex)) > 0 && anchor < count) {
			int dx = points[anchor << 1] - shotX;
			int dy = points[(anchor << 1) + 1] - shotY;
			if (Math.abs(dx) < 5632 && Math.abs(dy) < 5632) {
				int scaledX = dx >> 5;
				int scaledY = dy >> 5;
				if (scaledX * scaledX + scaledY * scaledY < 30976) {
					return false;
				}
			}

			Camera.setAnchor(shot, this.levelIndex, 0);
		}

		for (int index = 1; index < count; index += 11) {
			int dx = points[index << 1] - shotX;
			int dy = points[(index << 1) + 1] - shotY;
			if (Math.abs(dx) < 5632 && Math.abs(dy) < 5632) {
				int scaledX = dx >> 5;
				int scaledY = dy >> 5;
				if (scaledX * scaledX + scaledY * scaledY < 30976) {
					int gap = 0;
					int target = 0;
					Camera.setAnchor(shot, this.levelIndex, index);
					ListNode node = this.balls.first;

					while (node != null) {
						Bubble ball = node.value;
						node = node.prev;
						if (ball.angle <= index << 10) {
							continue;
						}

						Bubble previous;
						if ((previous = Bubble.getPrevious(ball, false)) != null) {
							gap = ball.angle - previous.angle;
							target = ball.target;
						}
						break;
					}

					if (gap > 0) {
						return Camera.addSlot(shot, this.levelIndex, gap, target);
					}
					return false;
				}
			}
		}

		return false;
	}

	private final void fireTimers(int delta) {
		if (this.balls.size == 0) {
			return;
		}

		int now = state.elapsedTicks;

		for (int slot = 0; slot < 4; ++slot) {
			int interval;
			// Each slot fires at a random rate of about delta/interval per call, but never twice
			// within one interval.
			if ((interval = this.levelParams[22 + slot]) > 0 && GameScreen2.randomInt(interval) < delta && now - this.lastShotTimes[slot] > interval) {
				this.fireAt((byte) slot);
				this.lastShotTimes[slot] = now;
			}
		}
	}

	/**
	 * The index stays within size, so the walk never runs off the list; only balls whose
	 * colorState[0] and [1] are both 4 get the new color.
	 */
	private final void fireAt(byte color) {
		int index = GameScreen2.randomInt(this.balls.size);
		ListNode node = this.balls.first;

		while (index > 0) {
			--index;
			node = node.prev;
		}

		Bubble ball;
		if ((ball = node.value).colorState[0] == 4 && ball.colorState[1] == 4) {
			Bubble.setColor(ball, color, true);
		}
	}

	/**
	 * Until progress reaches maxSpeedThreshold all three timers are cleared at once, and an
	 * expiring stall zeroes the speed. Balls behind the start are removed before anything moves,
	 * and progress is read from the last ball after groups are removed.
	 */
	public final void update(int delta) {
		boolean early = this.progress < maxSpeedThreshold;

		if (this.stallTimer > 0) {
			this.stallTimer -= delta;
			if (early || this.stallTimer < 0) {
				this.stallTimer = 0;
			}

			if (this.stallTimer <= 0) {
				this.currentSpeed = 0;
			}
		}

		if (this.slowTimer > 0) {
			this.slowTimer -= delta;
			if (early || this.slowTimer < 0) {
				this.slowTimer = 0;
			}
		}

		if (this.freezeTimer > 0) {
			this.freezeTimer -= delta;
			if (early || this.freezeTimer < 0) {
				this.freezeTimer = 0;
			}
		}

		this.removeFinished();
		this.advanceBalls(delta);
		this.processRolls(delta);
		this.updateGroups(delta);
		this.fireTimers(delta);
		if (this.balls.last != null) {
			this.setProgress(this.balls.last.value.angle);
		} else {
			this.setProgress(0);
		}
	}

	/**
	 * Balls at or past the end are released once their ticks are non-negative; negative ticks act
	 * as a delay. The others move ticks>>2 points per call with ticks growing by delta, and stop
	 * rolling on reaching the end.
	 */
	public final void advance(int delta) {
		int end = this.pathEndPos;

		ListNode node = this.balls.first;

		while (node != null) {
			Bubble ball = node.value;
			node = node.prev;
			if (ball.angle >= end) {
				if (ball.ticks >= 0) {
					game.releaseBall(ball);
				} else {
					ball.ticks += delta;
				}
			} else {
				this.setBallPos(ball, ball.angle + (ball.ticks >> 2 << 10));
				ball.ticks += delta;
				if (ball.angle >= end) {
					ball.ticks = 0;
				}
			}
		}

		if (this.balls.last != null) {
			this.setProgress(this.balls.last.value.angle);
		}
	}

	/**
	 * Example: a position 30% of the way from the danger line to the end gives ratio 307 and
	 * intensity 1; the value is capped at 2.
	 */
	private final void setProgress(int position) {
		this.progress = position;
		int start;
		if ((start = this.dangerLine) < 0) {
			start = 0;
		}

		int ratio = 0;
		if (position >= start) {
			ratio = (position - start << 10) / (this.pathFixedLength - start);
		}

		this.intensity = 5 * ratio >> 10;
		this.intensity = Math.min(this.intensity, 2);
	}

	/**
	 * nearest[0] is both the upper bound and the result; only positive hits closer than it replace
	 * the found ball.
	 */
	public final Bubble findNearest(int[] origin, int[] direction, int[] nearest) {
		Bubble found = null;
		ListNode node = this.balls.first;

		while (node != null) {
			Bubble ball = node.value;
			node = node.prev;
			if (Bubble.intersect(ball, origin, direction, this.lookupResult) && this.lookupResult[0] < nearest[0] && this.lookupResult[0] > 0) {
				found = ball;
				nearest[0] = this.lookupResult[0];
			}
		}

		return found;
	}

	public final void draw(Graphics graphics) {
		state.overlay.drawBucketLayer(graphics, 0);
		ListNode node = this.balls.first;

		while (node != null) {
			Bubble ball = node.value;
			node = node.prev;
			Bubble.draw(graphics, ball, state.viewport);
		}

		node = this.projectiles.first;

		while (node != null) {
			Camera projectile = (Camera) node.value;
			node = node.prev;
			Camera.render(graphics, projectile, state.viewport);
		}
	}

	private final void setPoints(int[] buf, int count) {
		pathPoints = buf;
		pathLength = count;
		pathFixedLength = pathLength << 10;
		pathEndPos = (pathLength - 1) << 10;
	}

	/**
	 * angle keeps the unclamped position, while the screen point is clamped to the path; nothing
	 * changes when no path is set.
	 */
	private final void setBallPos(Bubble ball, int posOnPath) {
		if (pathLength == 0) {
			return;
		}

		ball.angle = posOnPath;
		int idx = posOnPath >> 10;
		if (idx < 0) {
			idx = 0;
		} else if (idx >= pathLength) {
			idx = pathLength - 1;
		}

		int k = idx << 1;
		ball.posX = pathPoints[k];
		ball.posY = pathPoints[k + 1];
	}

	/**
	 * Like setBallPos but takes a point index; an index outside the path still sets angle from the
	 * raw index.
	 */
	private final void setBallAt(Bubble ball, int idx) {
		if (pathLength == 0) {
			return;
		} else {
			int clamped = idx;
			if (idx < 0) {
				clamped = 0;
			} else if (clamped >= pathLength) {
				clamped = pathLength - 1;
			}

			int k = clamped << 1;
			ball.posX = this.pathPoints[k];
			ball.posY = this.pathPoints[k + 1];
			ball.angle = idx << 10;
		}
	}

	/**
	 * The search starts from whichever of the two balls lies further in the chosen direction. If
	 * it runs off either end, the ball is left clamped to that end.
	 */
	private final void moveAlong(Bubble fixed, Bubble moving, boolean forward, int tolerance) {
		int direction = forward ? 1 : -1;

		int index = fixed.angle >> 10;
		if (forward && moving.angle > index << 10) {
			index = moving.angle >> 10;
		} else if (!forward && moving.angle < index << 10) {
			index = moving.angle >> 10;
		}

		// step along the path until the moving ball no longer overlaps the fixed one
		for (; index >= 0 && index < this.pathLength; index += direction) {
			int k = index << 1;
			moving.posX = this.pathPoints[k];
			moving.posY = this.pathPoints[k + 1];
			if (!Bubble.isNear(fixed, moving, tolerance)) {
				break;
			}
		}

		this.setBallAt(moving, index);
	}

	/**
	 * Normal (dy, -dx) of the segment to the next point, or to the previous point at the end,
	 * normalized with FixedMath.normalize.
	 */
	private final void computeNormal(int[] out, int posOnPath) {
		int index = posOnPath >> 10;
		int other;
		if ((other = index + 1) >= this.pathLength) {
			other = index - 1;
		}

		int k = index << 1;
		int otherK = other << 1;
		out[0] = this.pathPoints[otherK + 1] - this.pathPoints[k + 1];
		out[1] = this.pathPoints[k] - this.pathPoints[otherK];
		out[2] = 0;
		FixedMath.normalize(out, out);
	}

	private final void updateGroups(int delta) {
		Bubble first = null;
		this.chainActive = false;
		ListNode node = this.balls.first;

		while (node != null) {
			Bubble ball = node.value;
			node = node.prev;
			if (first == null) {
				first = ball;
			}

			int phase;
			if ((phase = ball.phase) > 0) {
				this.chainActive = true;
			}

			// A ball at phase 15 or beyond is removed. If the balls on both sides share a color,
			// the next ball rolls with ticks 10 at chain level +1, so processRolls can set off the
			// next removal. Removing the rearmost ball stalls the chain for at least 40.
			if (phase >= 15) {
				Bubble next = Bubble.getNext(ball, false);
				Bubble previous = Bubble.getPrevious(ball, false);
				if (next != null && next.phase == 0 && previous != null && next.frameIndex == previous.frameIndex) {
					next.ticks = 10;
					Bubble.setVelocity(next, ball.velX + 1, ball.velY);
				}

				if (ball == first) {
					this.currentSpeed = 0;
					if (this.stallTimer < 40) {
						this.stallTimer = 40;
					}
				}

				this.removeBall(ball);
				continue;
			}

			if (phase > 0) {
				Bubble.setPhase(ball, phase + delta);
			}
		}
	}

	/**
	 * Only balls with a position below point 1 are handled, and the first one at or past it ends
	 * the scan. They go back to the queue unless paused or mid-removal, in which case they are
	 * released.
	 */
	private final void removeFinished() {
		ListNode node = this.balls.first;

		while (node != null) {
			Bubble ball = node.value;
			node = node.prev;
			if (ball.angle >= 1024) {
				break;
			}

			this.releaseProjectile(ball.parent);
			Bubble.advanceTrack(ball);
			if (ball.phase == 0) {
				state.countBall(ball, false);
			}

			if (ball.phase == 0 && !this.paused) {
				Bubble.advance(ball, this.pendingBalls);
			} else {
				game.releaseBall(ball);
			}
		}
	}
}
