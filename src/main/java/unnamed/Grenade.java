package unnamed;

public class Grenade {
    private RescueMissionCanvas game;
    public byte status; // 0: inactive, 1: active
    public int layer;
    public int x;
    public int y;
    private int startX;
    private int startY;
    private int stepX;
    private int stepY;
    private int delay;
    private byte speed;
    public byte phase; // 0: a shot, 1: a thrown grenade flying, 2: exploding
    private byte power;
    private boolean hitsTerrorists;
    private int flight; // updates flown in phase 1, frames shown in phase 2

    public Grenade(RescueMissionCanvas game){
        this.game = game;
    }

    public void reset(){
        status = 0;
    }
    public boolean isFree(){
        return status == 0;
    }

    /**
     * Reuses the object for a new shot. A nonzero speed throws a grenade instead: it flies
     * (dirX, dirY) per update for speed updates, then explodes. The sound is skipped only for a hero's shot with damage
     * 2.
     */
    public void launch(int layer, int x, int y, int dirX, int dirY, int ticks, byte speed, byte damage, boolean hitsTerrorists){
        status = 1;
        phase = (byte)(speed > 0 ? 1 : 0);
        flight = 0;
        startX = x;
        startY = y;
        this.layer = layer;
        this.x = x;
        this.y = y;
        stepX = dirX;
        stepY = dirY;
        delay = ticks;
        this.speed = speed;
        power = damage;
        this.hitsTerrorists = hitsTerrorists;
        if(hitsTerrorists && damage == 2) { return; }
        game.playSound(0);
    }

    public void update(){
        int i;
        if(status != 1){ return; }
        // A positive delay holds the bullet still for that many calls before its first move.
        if(delay > 0){
            delay--;
            return;
        }
        // The explosion shows its 4 frames, then the grenade is free again.
        if(phase == 2){
            flight++;
            if(flight >= 4){
                status = 0;
            }
            return;
        }
        x += stepX;
        y += stepY;
        if(x < 0){
            status = 0;
            return;
        }
        if(y < 0){
            status = 0;
            return;
        }
        // A position exactly at the level width or height still counts as inside.
        if(x > game.getLevelWidth()){
            status = 0;
            return;
        }
        if(y > game.getLevelHeight()) {
            status = 0;
            return;
        }
        // A thrown grenade flies over walls and people and lands after speed updates.
        if(phase == 1){
            flight++;
            if(flight >= speed){
                explode();
            }
            return;
        }
        game.getTileInLayer(layer, 2, x, y);
        // Speed 0 traces the whole path within one call instead of one step per call.
        if(speed == 0) {
            // trace the shot step by step until it hits a wall, a target or leaves its path
            do {
                if (status == 0) {
                    return;
                }
                byte b2 = game.getTileInLayer(layer, 2, x, y);
                if (b2 == 100 || b2 == 110 || b2 == 111) {
                    status = 0;
                    return;
                }
                // Terrorists are hit within 11 pixels on both axes, and only when in state 0 on
                // the bullet's layer. A terrorist's shot stops on one without dealing damage.
                int i2 = 12;
                for (i = 0; i < game.terrorists.length; i++) {
                    if (game.terrorists[i].state != 0 || game.terrorists[i].layer != layer ||
                            Math.abs(game.terrorists[i].x - x) >= i2 ||
                            Math.abs(game.terrorists[i].y - y) >= i2) {
                        continue;
                    }
                    if(hitsTerrorists){
                        // Damage scales with power: power 2 deals 200.
                        game.terrorists[i].damage(100 * power);
                    }
                    status = 0;
                    break;
                }
                if(status == 0){
                    return;
                }
                i2 = 12; for (i = 0; i < game.hostages.length; i++) {
                    if (!game.hostages[i].canMove() || game.hostages[i].layer != layer ||
                            Math.abs(game.hostages[i].x - x) >= i2 ||
                            Math.abs(game.hostages[i].y - y) >= i2) {
                        continue;
                    }
                    game.hostages[i].takeDamage(100 * power);
                    status = 0;
                    break;
                }

                if(status == 0){
                    return;
                }

                // The hero is checked last, so a terrorist or hostage on the same spot takes the
                // shot first. The hero is skipped with the sniper (weapon 3), when the game mode is
                // not 0, or on another layer.
                if (game.player.weapon != 3 && game.mode == 0 && game.layer == layer) {
                    int i3 = 12;
                    if (Math.abs(game.player.x - x) < i3 &&
                            Math.abs(game.player.y - y) < i3) {

                        game.player.takeHit(10);
                        status = 0;

                        return;
                    }
                }
                
                x += stepX;
                y += stepY;
            } while(stepX != 0 || stepY != 0);
            status = 0;
        }
    }

    /**
     * Phase 2: every terrorist, hostage and the hero on the grenade's layer within one tile
     * (24 px) of it is hit once, with 100 per point of power.
     */
    public void explode(){
        phase = 2;
        flight = 0;
        game.playSound(2);
        for (int i = 0; i < game.terrorists.length; i++) {
            if (game.terrorists[i].layer == layer && Math.abs(game.terrorists[i].x - x) < 24 && Math.abs(game.terrorists[i].y - y) < 24) {
                game.terrorists[i].damage(100 * power);
            }
        }
        for (int i = 0; i < game.hostages.length; i++) {
            if (game.hostages[i].canMove() && game.hostages[i].layer == layer && Math.abs(game.hostages[i].x - x) < 24 && Math.abs(game.hostages[i].y - y) < 24) {
                game.hostages[i].takeDamage(100 * power);
            }
        }
        if (game.player.weapon != 3 && game.layer == layer && Math.abs(game.player.x - x) < 24 && Math.abs(game.player.y - y) < 24) {
            game.player.takeHit(10);
        }
    }

    /** Height above the ground in phase 1: an arc that peaks at 16 px halfway. */
    public int getAltitude(){
        return 4 * 16 * flight * (speed - flight) / (speed * speed);
    }

    public int getExplosionFrame(){
        return flight;
    }
}
