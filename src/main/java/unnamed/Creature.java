package unnamed;

/**
 * Enemy that either walks a tile path or turns toward a nearby target. update() runs once per game
 * tick. Positions are level pixels, tiles are 18 px wide and 20 px tall, and y grows downward.
 */
public class Creature {

    private GameCanvas game;
    
    /**
     *  0 = up
     *  1 = right
     *  2 = down
     *  3 = left
     *  4 = up-right
     *  5 = down-right
     *  6 = down-left
     *  7 = up-left
     */
    public static final byte[][] dir = {
            {0, 1, 0, -1,  1,  1, -1, -1},  // x
            {-1, 0, 1, 0, -1,  1,  1, -1}   // y
    };

    public int stepLength;      // how far the character will move next move (in pixels)


    private int animIndex;
    /**
     * Frame sequence played forward and back. animIndex cycles 0..3, so the frames shown go 0, 1,
     * 2, 1.
     */
    private static final byte[] animation = new byte[] {0, 1, 2, 1};

    public static final int[][] headHitTile = {
            {10, 10, -7, -9},  // x
            {-12, 8, 8, -9}    // y
    };


    public int facing;          // facing direction

    public int floor;
    public int posX, posY;      // current position in level pixels
    private int spawnFloor = 0; //floor where this creature spawned or floor where a patrolling creature spawns on
    private int spawnX = 0;     //X pixel position where this creature spawned
    private int spawnY = 0;

    private int patience;

    public int health;

    private int pauseTicks;
    private int[] delays = new int[2];
    public byte state;
    private byte fireTimer;         //ticks left of the pause after firing

    private byte waitTimer;


    // action delay, make the creature wait for a number of game loop ticks before doing their next action.
    private byte actionDelay;

    private byte deathTimer;         // how long it takes between damage reaching 0 and the creature becomes a corpse
    private int[][] path;         // patrol or follow a sequence of steps until it completes or an event happens
    private int pathIndex;
    private boolean hasTarget;      // whether a target (the player or a shooter) is in range
    private boolean loopPath;       // should this path be repeated infinitely?
    private long deathTime;       // time when this creature finished dying
    public boolean active;
    private byte aggression;        // extends the reach and raises the chance of attacking


    public Creature(GameCanvas game) {
        this.game = game;
    }

    public void spawn(int floor, int x, int y, byte aggression) {
        this.floor = floor;
        posX = x;
        posY = y;
        spawnFloor = floor;
        spawnX = x;
        spawnY = y;
        this.aggression = aggression;
        this.reset();
    }

    /** Enforce defaults */
    public void reset() {
        stepLength = 0;

        health = 100;
        // Level 7 gets 4000 so the scripted fight there survives several health drops of 300 to
        // 400 before dying.
        if (game.level == 7) health = 4000;

        patience = 99;
        pauseTicks = 0;
        animIndex = 1;
        fireTimer = 0;
        delays[0] = 100;
        state = 0;
        hasTarget = false;
        this.deathTime = 0;
        active = true;
    }

    /** Set a series of move offsets relative to the current position, loop infinitely by default */
    public void setPath(int[][] newPath) {
        setPath(newPath, true);
    }

    /**
     * <p>Create a series of move offsets (in tiles) relative to the current position.
     *
     * @param loop endlessly repeat this path if true */
    public void setPath(int[][] newPath, boolean loop) {
        // Offsets are cumulative tile steps, stored as absolute pixel waypoints. From (108, 200),
        // {{0,-7},{-3,0}} gives (108, 60) and then (54, 60).
        int lastX = posX, lastY = posY;
        path = new int[newPath.length][2];
        for (int i = 0; i < newPath.length; i++) {
            path[i][0] = lastX + newPath[i][0] * 18;
            path[i][1] = lastY + newPath[i][1] * 20;
            lastX = path[i][0];
            lastY = path[i][1];
        }
        pathIndex = 0;
        loopPath = loop;
    }

    public void restoreSpawn() {
        floor = spawnFloor;
        posX = spawnX;
        posY = spawnY;
        pathIndex = 0;
        state = 0;
    }

    public boolean canRemove() {
        // True only after the death countdown has ended (state 1) and more than 4000 ms have
        // passed since then.
        return active && deathTime != 0 && state == 1 && System.currentTimeMillis() - deathTime > 4000;
    }

    /** Return whether certain actions (ie paths and attacking) can be carried out */
    public boolean isIdle() {
        // Any running timer, the death countdown or being dead blocks pathing, steering and
        // attacks.
        return fireTimer == 0 && waitTimer == 0 && actionDelay == 0 && deathTimer == 0 && state != 1;
    }

    public boolean isAtSpawn(int floor, int x, int y) {
        return floor == spawnFloor && x == spawnTileX() && y == spawnTileY();
    }

    public boolean isAtPosition(int floor, int x, int y) {
        return floor == this.floor && x == tileX() && y == tileY();
    }

    public int tileX() {
        return posX / 18;
    }

    public int tileY() {
        // Rows are counted from the bottom. With a 400 px tall level, posY 15 gives 20 - 0 - 1 =
        // row 19.
        return game.getLevelPixelHeight() / 20 - posY / 20 - 1;
    }

    public int spawnTileX() {
        return spawnX / 18;
    }

    public int spawnTileY() {
        return game.getLevelPixelHeight() / 20 - spawnY / 20 - 1;
    }

    public int getFrame() {
        return animation[animIndex];
    }

    public void chooseDirection(int d) {
        // Direction d must be 0..7. The request is dropped while the creature is not idle.
        if (!isIdle()) return;

        facing = d;

        // diagonal moves take a shorter step
        if (dir[0][d] != 0 && dir[1][d] != 0) {
            stepLength = 2;
        } else {
            stepLength = 3;
        }

        // Integer scaling: 3 becomes 4 and 2 becomes 3.
        if (game.level == 7) stepLength = stepLength * 3 / 2;
    }

    public boolean isShooting() {
        return fireTimer > 0;
    }

    public boolean isDying() {
        return deathTimer > 0 || state == 1;
    }

    public int deathFrame() {
        if (deathTimer > 0) {
            // deathTimer counts 4..1, giving frames 0..3. Once it reaches 0, the last frame stays.
            return 4 - deathTimer;
        } else {
            return 3;
        }
    }

    public void damage(int amount) {
        health -= amount;
        if (health <= 0) {
            health = 0;
            // Starts the countdown only once. Later hits on a dying or dead creature do not count
            // again or play the sound again.
            if (deathTimer == 0 && state != 1) {
                deathTimer = 4;
                game.incrementCounter(0, 0);
                game.playSound(1);
            }
        }
    }

    public void attackAhead() {
        // The trap lookup uses a point half a tile ahead, while probeAhead tests 12 px and 13 px
        // ahead.
        int x = posX + dir[0][facing] * 18 / 2;
        int y = posY + dir[1][facing] * 20 / 2;
        byte obstacle = probeAhead();
        if (obstacle == 2) {
            Trap trap = game.findHazardOnLayer(floor, x, y);
            try {
                trap.shortenTimeout();
            } catch (Exception ex) {

                ex.printStackTrace();

            }

            // Runs even when shortening fails. The creature then pauses 4 ticks, and update() also
            // holds the death countdown during that pause.
            actionDelay = 4;
        }

    }

    /**
     * Check if something is in the way
     * @return 2 if an active hazard box is immediately ahead, -1 otherwise
     */
    public byte probeAhead() {
        // Returns -1 while not idle, so attackAhead does nothing then.
        if (!isIdle()) return -1;

        int x = posX + dir[0][facing] * 12, y = posY + dir[1][facing] * 13;  //find immediate point ahead of this creature

        byte tile = game.getTileOnLayer(floor, 1, x, y);  //what is on the map ahead?
        byte overTile = game.getTileOnLayer(floor, 2, x, y);  //maybe there's a box

        // Needs tile 110 or 111 on layer 1, a nonzero layer 2 tile, and then a hazard matching
        // this pixel.
        if ((tile == 110 || tile == 111) && overTile != 0) {
            for (int i = 0; i < game.hazards.length; i++) {
                if (game.hazards[i].matchesPixel(floor, x, y)) {  // is it active
                    return 2;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    public boolean isPathFinished() {
        // False while no path is set. Looping paths never finish, because their index wraps.
        return path != null && pathIndex >= path.length;
    }

    public void update() {
        int targetX = 0, targetY = 0;

        // These timers tick even when actionDelay stops the rest of the update.
        if (fireTimer > 0) fireTimer--;        // countdown attack timer
        if (waitTimer > 0) waitTimer--;


        if (actionDelay > 0) {
            actionDelay--;
            return;
        }

        if (deathTimer > 0) {
            deathTimer--;
            if (deathTimer == 0) {
                state = 1;
                this.deathTime = System.currentTimeMillis();
            }
        }

        // A dead creature stops here and neither moves nor targets again until its state is reset.
        if (state == 1) return;


        /**
         * Only act when idle
         */
        if (!isIdle()) return;


        /**
         * Ignore current path if character is in pursuit of a target
         */
        if ((!hasTarget || game.level == 7 || game.level == 4) && stepLength == 0 && path != null) {
            //if character still has paths to use
            if (pathIndex < path.length) {
                // if character is homed onto the current offset path, then choose next path
                if (Math.abs(path[pathIndex][0] - posX) < 3 && Math.abs(path[pathIndex][1] - posY) < 3) {
                    // The waypoint counts as reached within 3 px on both axes. A non-looping path
                    // ends by moving the index past the end, which makes isPathFinished true.
                    if (pathIndex < path.length - 1) {
                        pathIndex++;
                    } else if (loopPath) {
                        pathIndex = 0;
                    } else {
                        pathIndex++;
                        return;
                    }
                }
                // Paths move along one axis at a time: vertically once x is within 3 px, otherwise
                // horizontally.
                if (Math.abs(path[pathIndex][0] - posX) < 3) {
                    if (path[pathIndex][1] < posY) {
                        chooseDirection(0);
                    } else {
                        chooseDirection(2);
                    }
                } else {
                    if (path[pathIndex][0] < posX) {
                        chooseDirection(3);
                    } else {
                        chooseDirection(1);
                    }
                }
            }
            // path already finished
            else {
                if (loopPath) {
                    pathIndex = 0;
                } else {
                    pathIndex = path.length;    //prevent pathIndex from getting out of bounds
                }
            }
        }

        /**
         * Follow the player when on the same floor and within reach
         */
        int px = game.player.posX, py = game.player.posY;

        // Targets are recomputed every tick, and nothing carries over from the previous tick.
        hasTarget = false;
        targetX = 0;
        targetY = 0;

        int reach = 3;
        if (game.level == 7) reach = 6;

        // Reach is in tiles. With aggression 1 outside level 7, reach is 4, which is 72 px
        // horizontally and 80 px vertically.
        reach = reach + aggression;

        if (game.player.slot != 3 && game.layer == floor && Math.abs(px - posX) < 18 * reach && Math.abs(py - posY) < 20 * reach) {
            // On levels 4 and 7 the creature keeps walking its path while the player is near.
            if (game.level != 4 && game.level != 7) stepLength = 0;
            hasTarget = true;
            targetX = px;
            targetY = py;
        }


        if (game.level != 7) {
            for (int i = 0; i < game.shooters.length; i++) {
                // A nearby shooter overrides the player as target. The last matching one in the
                // array wins.
                if (game.shooters[i].floor == floor && game.shooters[i].canMove() && game.shooters[i].state == 1 && Math.abs(game.shooters[i].posX - posX) < 54 && Math.abs(game.shooters[i].posY - posY) < 60) {   // if shooter is in range of 3 tiles
                    stepLength = 0;
                    hasTarget = true;
                    targetX = game.shooters[i].posX;
                    targetY = game.shooters[i].posY;
                }
            }
        }
        if (stepLength > 0) {
            int nx, ny;
            nx = posX + dir[0][facing] * stepLength;
            ny = posY + dir[1][facing] * stepLength;
            // Keeps the centre at least half a tile (9 px, 10 px) away from the level edges.
            if (nx < 9) nx = 9;
            if (ny < 10) ny = 10;
            if (nx > game.getLevelPixelWidth() - 9) nx = game.getLevelPixelWidth() - 9;
            if (ny > game.getLevelPixelHeight() - 10) ny = game.getLevelPixelHeight() - 10;
            // Collision is checked one step beyond the new position and 1 px lower. A 100 on layer
            // 2 cancels the move.
            if (game.getTile(2, nx + (dir[0][facing] * stepLength), ny + (dir[1][facing] * stepLength) + 1) == 100) {
                // blocked ahead: stay in place and act on what is ahead
                nx = posX;
                ny = posY;

                attackAhead();
            }
            posX = nx;
            posY = ny;
            animIndex++;
            if (animIndex >= animation.length) animIndex = 0;

            // Stops at the waypoint so the next tick picks the next leg.
            if (path != null && pathIndex < path.length && Math.abs(path[pathIndex][0] - posX) < 3 && Math.abs(path[pathIndex][1] - posY) < 3) {
                stepLength = 0;
            }

            if (path != null && pathIndex >= path.length) stepLength = 0;

        } else {
            // A straight direction wins when the other axis is within half a tile; otherwise a
            // diagonal is chosen.
            if (Math.abs(targetX - posX) < 9) {
                if (targetY < posY) {
                    facing = 0;
                } else {
                    facing = 2;
                }
            } else if (Math.abs(targetY - posY) < 10) {
                if (targetX < posX) {
                    facing = 3;
                } else {
                    facing = 1;
                }
            } else {
                if (targetX < posX && targetY < posY) {
                    facing = 7;
                } else if (targetX > posX && targetY < posY) {
                    facing = 4;
                } else if (targetX < posX && targetY > posY) {
                    facing = 6;
                } else {
                    facing = 5;
                }
            }
        }

        if (game.level != 7) {
            for (int i = 0; i < game.shooters.length; i++) {
                // nextInt may be negative, but the remainder is 0 for one value in three either
                // way.
                if (game.shooters[i].floor == floor && game.shooters[i].canMove() && game.shooters[i].state == 1 && Math.abs(game.shooters[i].posX - posX) < 54 && Math.abs(game.shooters[i].posY - posY) < 60 && game.random.nextInt() % 3 == 0) {   // if shooter is in range of 3 tiles
                    byte b1 = game.getTileOnLayer(floor, 2, posX + dir[0][facing] * 18, posY + dir[1][facing] * 20);
                    byte b2 = game.getTileOnLayer(floor, 2, posX + dir[0][facing] * 18 * 2, posY + dir[1][facing] * 20 * 2);
                    // Fires only when the layer 2 tiles one and two tiles ahead are both below
                    // 100.
                    if (b1 < 100 && b2 < 100) {
                        targetX = game.shooters[i].posX;
                        targetY = game.shooters[i].posY;
                        if (Math.abs(targetX - posX) < 9) {
                            if (targetY < posY) {
                                facing = 0;
                            } else {
                                facing = 2;
                            }
                        } else if (Math.abs(targetY - posY) < 10) {
                            if (targetX < posX) {
                                facing = 3;
                            } else {
                                facing = 1;
                            }
                        } else {
                            if (targetX < posX && targetY < posY) {
                                facing = 7;
                            } else if (targetX > posX && targetY < posY) {
                                facing = 4;
                            } else if (targetX < posX && targetY > posY) {
                                facing = 6;
                            } else {
                                facing = 5;
                            }
                        }
                        // Firing pauses for 5 ticks. The particle starts half a tile ahead, with
                        // the facing offsets scaled by 5.
                        fireTimer = 5;
                        game.spawnParticle(floor, posX + dir[0][facing] * 18 / 2, posY + dir[1][facing] * 20 / 2, dir[0][facing] * 5, dir[1][facing] * 5, 0, (byte) 0);
                        // Skips the player attack for this tick.
                        return;
                    }
                }
            }
        }

        boolean attacking = true;
        // On levels 4 and 7 there is no attack until the path has finished.
        if ((game.level == 7 || game.level == 4) && !isPathFinished()) {
            attacking = false;
            hasTarget = false;
        }

        // aggression must stay below 3. At 0 it fires one time in three, at 1 one in two, and at 2
        // every tick; 3 would divide by zero.
        if (attacking && game.player.slot != 3 && game.layer == floor && game.level > 1 && game.state == 0 && Math.abs(px - posX) < 18 * reach && Math.abs(py - posY) < 20 * reach && game.random.nextInt() % (3 - aggression) == 0) {
            byte b1 = game.getTileOnLayer(floor, 2, posX + dir[0][facing] * 18, posY + dir[1][facing] * 20);
            byte b2 = game.getTileOnLayer(floor, 2, posX + dir[0][facing] * 18 * 2, posY + dir[1][facing] * 20 * 2);
            // Levels 4 and 7 ignore layer 2 blocking.
            if ((b1 < 100 && b2 < 100) || game.level == 7 || game.level == 4) {

                fireTimer = 5;

                game.spawnParticle(floor, posX + dir[0][facing] * 18 / 2, posY + dir[1][facing] * 20 / 2, dir[0][facing] * 5, dir[1][facing] * 5, 0, (byte) 0);
            }
        }

    }


}
