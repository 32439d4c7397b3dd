package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Enemy that either walks a tile path or turns toward a nearby target. update() runs once per game
 * tick. Positions are level pixels, tiles are 24 px square, and y grows downward.
 */
public class Terrorist {

    private RescueMissionCanvas game;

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

    public int movement;        // how far the character will move next move (in pixels)


    private int animIndex;
    /**
     * Frame sequence played forward and back. animIndex cycles 0..3, so the frames shown go 0, 1,
     * 2, 1.
     */
    private static final byte[] animation = new byte[] {0, 1, 2, 1};


    public int direction;       // facing direction

    public int layer;
    public int x, y;            // current position in level pixels
    private int spawnLayer = 0; //layer where this terrorist spawned or where a patrolling one spawns on
    private int spawnX = 0;     //X pixel position where this terrorist spawned
    private int spawnY = 0;

    public int health;

    public byte state;
    private byte shootTimer;         //ticks left in the shooting pose, which blocks other actions

    private byte waitTimer;


    // action delay, make the terrorist wait for a number of game loop ticks before doing their next action.
    private byte actionDelay;

    private byte deathTimer;         // how long it takes between damage reaching 0 and the terrorist becomes a corpse
    private int[][] path;         // patrol or follow a sequence of steps until it completes or an event happens
    private int pathIndex;
    private boolean hasTarget;      // whether a target (the hero or a hostage) is in range
    private boolean loopPath;       // should this path be repeated infinitely?
    private long deathTime;       // time when this terrorist finished dying
    public boolean active;
    private byte aggression;        // extends the reach and raises the chance of attacking


    public Terrorist(RescueMissionCanvas game) {
        this.game = game;
    }

    public void init(int layer, int x, int y, byte aggression) {
        this.layer = layer;
        this.x = x;
        this.y = y;
        spawnLayer = layer;
        spawnX = x;
        spawnY = y;
        this.aggression = aggression;
        this.reset();
    }

    /** Enforce defaults */
    public void reset() {
        movement = 0;

        health = 100;
        // Level 7 gets 4000 so the scripted fight there survives several health drops of 300 to
        // 400 before dying.
        if (game.level == 7) health = 4000;

        animIndex = 1;
        shootTimer = 0;
        state = 0;
        hasTarget = false;
        this.deathTime = 0;
        active = true;
    }

    /** Set a series of move offsets relative to the current position, loop infinitely by default */
    public void setPath(int[][] newPath) {
        setPatrol(newPath, true);
    }

    /**
     * <p>Create a series of move offsets (in tiles) relative to the current position.
     *
     * @param loop endlessly repeat this path if true */
    public void setPatrol(int[][] newPath, boolean loop) {
        // Offsets are cumulative tile steps, stored as absolute pixel waypoints. From (108, 204),
        // {{0,-7},{-3,0}} gives (108, 36) and then (36, 36).
        int lastX = x, lastY = y;
        path = new int[newPath.length][2];
        for (int i = 0; i < newPath.length; i++) {
            path[i][0] = lastX + newPath[i][0] * 24;
            path[i][1] = lastY + newPath[i][1] * 24;
            lastX = path[i][0];
            lastY = path[i][1];
        }
        pathIndex = 0;
        loopPath = loop;
    }

    public void restoreSpawn() {
        layer = spawnLayer;
        x = spawnX;
        y = spawnY;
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
        return shootTimer == 0 && waitTimer == 0 && actionDelay == 0 && deathTimer == 0 && state != 1;
    }

    public boolean isAtSpawn(int layer, int x, int y) {
        return layer == spawnLayer && x == spawnTileX() && y == spawnTileY();
    }

    public boolean isAt(int layer, int x, int y) {
        return layer == this.layer && x == tileX() && y == tileY();
    }

    public int tileX() {
        return x / 24;
    }

    public int tileY() {
        // Rows are counted from the bottom. With a 480 px tall level, y 15 gives 20 - 0 - 1 =
        // row 19.
        return game.getLevelHeight() / 24 - y / 24 - 1;
    }

    public int spawnTileX() {
        return spawnX / 24;
    }

    public int spawnTileY() {
        return game.getLevelHeight() / 24 - spawnY / 24 - 1;
    }

    public int getRunFrame() {
        return animation[animIndex];
    }

    public void chooseDirection(int d) {
        // Direction d must be 0..7. The request is dropped while the terrorist is not idle.
        if (!isIdle()) return;

        direction = d;

        // diagonal moves take a shorter step
        if (dir[0][d] != 0 && dir[1][d] != 0) {
            movement = 2;
        } else {
            movement = 3;
        }

        // Integer scaling: 3 becomes 4 and 2 becomes 3.
        if (game.level == 7) movement = movement * 3 / 2;
    }

    public boolean isShooting() {
        return shootTimer > 0;
    }

    /** A terrorist only shoots; it throws no grenades. */
    public boolean isThrowing() {
        return false;
    }

    public int getThrowFrame() {
        return 0;
    }

    /** The pause at a door it found closed (openDoorAhead). */
    public boolean isOpeningDoor() {
        return actionDelay > 0;
    }

    public int getOpenDoorFrame() {
        return 4 - actionDelay;
    }

    public boolean isDying() {
        return deathTimer > 0 || state == 1;
    }

    public int getDieFrame() {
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
            // Starts the countdown only once. Later hits on a dying or dead terrorist do not count
            // again or play the sound again.
            if (deathTimer == 0 && state != 1) {
                deathTimer = 4;
                game.incrementStat(0, 0);
                game.playSound(3);
            }
        }
    }

    public void openDoorAhead() {
        // The door lookup uses a point half a tile ahead, while probeAhead tests 16 px ahead.
        int x = this.x + dir[0][direction] * 24 / 2;
        int y = this.y + dir[1][direction] * 24 / 2;
        byte ahead = probeAhead();
        if (ahead == 2) {
            Door door = game.findDoorAt(layer, x, y);
            try {
                door.shortenTimeout();
            } catch (Exception ex) {

                ex.printStackTrace();

            }

            // Runs even when shortening fails. The terrorist then pauses 4 ticks, and update() also
            // holds the death countdown during that pause.
            actionDelay = 4;
        }

    }

    /**
     * Check if something is in the way
     * @return 2 if a closed door is immediately ahead, -1 otherwise
     */
    public byte probeAhead() {
        // Returns -1 while not idle, so openDoorAhead does nothing then.
        if (!isIdle()) return -1;

        int x = this.x + dir[0][direction] * 16, y = this.y + dir[1][direction] * 16;  //find immediate point ahead of this terrorist

        byte tile = game.getTileInLayer(layer, 1, x, y);  //what is on the map ahead?
        byte overTile = game.getTileInLayer(layer, 2, x, y);  //maybe there's a box

        // Needs tile 110 or 111 on plane 1, a nonzero plane 2 tile, and then a door matching
        // this pixel.
        if ((tile == 110 || tile == 111) && overTile != 0) {
            for (int i = 0; i < game.doors.length; i++) {
                if (game.doors[i].matchesPixel(layer, x, y)) {  // is it active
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
        if (shootTimer > 0) shootTimer--;        // countdown attack timer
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

        // A dead terrorist stops here and neither moves nor targets again until its state is reset.
        if (state == 1) return;


        /**
         * Only act when idle
         */
        if (!isIdle()) return;


        /**
         * Ignore current path if character is in pursuit of a target
         */
        if ((!hasTarget || game.level == 7 || game.level == 4) && movement == 0 && path != null) {
            //if character still has paths to use
            if (pathIndex < path.length) {
                // if character is homed onto the current offset path, then choose next path
                if (Math.abs(path[pathIndex][0] - x) < 3 && Math.abs(path[pathIndex][1] - y) < 3) {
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
                if (Math.abs(path[pathIndex][0] - x) < 3) {
                    if (path[pathIndex][1] < y) {
                        chooseDirection(0);
                    } else {
                        chooseDirection(2);
                    }
                } else {
                    if (path[pathIndex][0] < x) {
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
         * Follow the hero when on the same layer and within reach
         */
        int px = game.player.x, py = game.player.y;

        // Targets are recomputed every tick, and nothing carries over from the previous tick.
        hasTarget = false;
        targetX = 0;
        targetY = 0;

        int reach = 3;
        if (game.level == 7) reach = 6;

        // Reach is in tiles. With aggression 1 outside level 7, reach is 4, which is 96 px.
        reach = reach + aggression;

        if (game.player.weapon != 3 && game.layer == layer && Math.abs(px - x) < 24 * reach && Math.abs(py - y) < 24 * reach) {
            // On levels 4 and 7 the terrorist keeps walking its path while the hero is near.
            if (game.level != 4 && game.level != 7) movement = 0;
            hasTarget = true;
            targetX = px;
            targetY = py;
        }


        if (game.level != 7) {
            for (int i = 0; i < game.hostages.length; i++) {
                // A nearby hostage overrides the hero as target. The last matching one in the
                // array wins.
                if (game.hostages[i].layer == layer && game.hostages[i].canMove() && game.hostages[i].state == 1 && Math.abs(game.hostages[i].x - x) < 72 && Math.abs(game.hostages[i].y - y) < 72) {   // if hostage is in range of 3 tiles
                    movement = 0;
                    hasTarget = true;
                    targetX = game.hostages[i].x;
                    targetY = game.hostages[i].y;
                }
            }
        }
        if (movement > 0) {
            int nx, ny;
            nx = x + dir[0][direction] * movement;
            ny = y + dir[1][direction] * movement;
            // Keeps the centre at least half a tile (12 px) away from the level edges.
            if (nx < 12) nx = 12;
            if (ny < 12) ny = 12;
            if (nx > game.getLevelWidth() - 12) nx = game.getLevelWidth() - 12;
            if (ny > game.getLevelHeight() - 12) ny = game.getLevelHeight() - 12;
            // Collision is checked one step beyond the new position and 1 px lower. A 100 on plane
            // 2 cancels the move.
            if (game.getTileAt(2, nx + (dir[0][direction] * movement), ny + (dir[1][direction] * movement) + 1) == 100) {
                // blocked ahead: stay in place and act on what is ahead
                nx = x;
                ny = y;

                openDoorAhead();
            }
            x = nx;
            y = ny;
            animIndex++;
            if (animIndex >= animation.length) animIndex = 0;

            // Stops at the waypoint so the next tick picks the next leg.
            if (path != null && pathIndex < path.length && Math.abs(path[pathIndex][0] - x) < 3 && Math.abs(path[pathIndex][1] - y) < 3) {
                movement = 0;
            }

            if (path != null && pathIndex >= path.length) movement = 0;

        } else {
            // A straight direction wins when the other axis is within half a tile; otherwise a
            // diagonal is chosen.
            if (Math.abs(targetX - x) < 12) {
                if (targetY < y) {
                    direction = 0;
                } else {
                    direction = 2;
                }
            } else if (Math.abs(targetY - y) < 12) {
                if (targetX < x) {
                    direction = 3;
                } else {
                    direction = 1;
                }
            } else {
                if (targetX < x && targetY < y) {
                    direction = 7;
                } else if (targetX > x && targetY < y) {
                    direction = 4;
                } else if (targetX < x && targetY > y) {
                    direction = 6;
                } else {
                    direction = 5;
                }
            }
        }

        if (game.level != 7) {
            for (int i = 0; i < game.hostages.length; i++) {
                // nextInt may be negative, but the remainder is 0 for one value in three either
                // way.
                if (game.hostages[i].layer == layer && game.hostages[i].canMove() && game.hostages[i].state == 1 && Math.abs(game.hostages[i].x - x) < 72 && Math.abs(game.hostages[i].y - y) < 72 && game.random.nextInt() % 3 == 0) {   // if hostage is in range of 3 tiles
                    byte b1 = game.getTileInLayer(layer, 2, x + dir[0][direction] * 24, y + dir[1][direction] * 24);
                    byte b2 = game.getTileInLayer(layer, 2, x + dir[0][direction] * 24 * 2, y + dir[1][direction] * 24 * 2);
                    // Fires only when the plane 2 tiles one and two tiles ahead are both below
                    // 100.
                    if (b1 < 100 && b2 < 100) {
                        targetX = game.hostages[i].x;
                        targetY = game.hostages[i].y;
                        if (Math.abs(targetX - x) < 12) {
                            if (targetY < y) {
                                direction = 0;
                            } else {
                                direction = 2;
                            }
                        } else if (Math.abs(targetY - y) < 12) {
                            if (targetX < x) {
                                direction = 3;
                            } else {
                                direction = 1;
                            }
                        } else {
                            if (targetX < x && targetY < y) {
                                direction = 7;
                            } else if (targetX > x && targetY < y) {
                                direction = 4;
                            } else if (targetX < x && targetY > y) {
                                direction = 6;
                            } else {
                                direction = 5;
                            }
                        }
                        // Shooting lasts 5 ticks. The shot starts half a tile ahead, with the
                        // facing offsets scaled by 5.
                        shootTimer = 5;
                        game.throwGrenade(layer, x + dir[0][direction] * 24 / 2, y + dir[1][direction] * 24 / 2, dir[0][direction] * 5, dir[1][direction] * 5, 0, (byte) 0);
                        // Skips the hero attack for this tick.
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
        if (attacking && game.player.weapon != 3 && game.layer == layer && game.level > 1 && game.mode == 0 && Math.abs(px - x) < 24 * reach && Math.abs(py - y) < 24 * reach && game.random.nextInt() % (3 - aggression) == 0) {
            byte b1 = game.getTileInLayer(layer, 2, x + dir[0][direction] * 24, y + dir[1][direction] * 24);
            byte b2 = game.getTileInLayer(layer, 2, x + dir[0][direction] * 24 * 2, y + dir[1][direction] * 24 * 2);
            // Levels 4 and 7 ignore plane 2 blocking.
            if ((b1 < 100 && b2 < 100) || game.level == 7 || game.level == 4) {

                shootTimer = 5;

                game.throwGrenade(layer, x + dir[0][direction] * 24 / 2, y + dir[1][direction] * 24 / 2, dir[0][direction] * 5, dir[1][direction] * 5, 0, (byte) 0);
            }
        }

    }

    public DataOutputStream save(DataOutputStream out) throws IOException {
        out.writeInt(layer);
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(spawnLayer);
        out.writeInt(spawnX);
        out.writeInt(spawnY);
        out.writeByte(aggression);
        out.writeInt(direction);
        out.writeInt(movement);
        out.writeInt(health);
        out.writeByte(state);
        out.writeByte(deathTimer);
        out.writeBoolean(active);
        out.writeBoolean(loopPath);
        out.writeInt(pathIndex);
        out.writeInt(path == null ? -1 : path.length);
        for (int i = 0; path != null && i < path.length; i++) {
            out.writeInt(path[i][0]);
            out.writeInt(path[i][1]);
        }
        return out;
    }

    public DataInputStream load(DataInputStream in) throws IOException {
        layer = in.readInt();
        x = in.readInt();
        y = in.readInt();
        spawnLayer = in.readInt();
        spawnX = in.readInt();
        spawnY = in.readInt();
        aggression = in.readByte();
        direction = in.readInt();
        movement = in.readInt();
        health = in.readInt();
        state = in.readByte();
        deathTimer = in.readByte();
        active = in.readBoolean();
        loopPath = in.readBoolean();
        pathIndex = in.readInt();
        int length = in.readInt();
        path = length < 0 ? null : new int[length][2];
        for (int i = 0; i < length; i++) {
            path[i][0] = in.readInt();
            path[i][1] = in.readInt();
        }
        animIndex = 1;
        // A corpse restored from a save counts from the load.
        if (state == 1) deathTime = System.currentTimeMillis();
        return in;
    }
}
