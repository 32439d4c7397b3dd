/*
 * A reusable projectile: launch arms it with a start point, a per-step offset, a delay and a
 * damage level, and each later advance call moves it. Once past the delay, a move takes one step
 * and drops the shot if it leaves the level. With speed 0, the same call keeps stepping and tests
 * walls, walkers, shooters and the player at every point, so the shot resolves at once.
 */
package unnamed;

public class Bullet {
    private GameCanvas game;
    private byte state; // 0: inactive, 1: active
    public int layer;
    private int posX;
    private int posY;
    private int startX;
    private int startY;
    private int stepX;
    private int stepY;
    /**
     * Number of advance calls that pass before the first move.
     */
    private int delay;
    private byte speed;
    private byte mode;
    /**
     * Damage level: walkers and shooters take 100 times this, so power 2 deals 200.
     */
    private byte power;
    private boolean playerShot;

    public Bullet(GameCanvas game){
        this.game = game;
    }

    public void deactivate(){
        state = 0;
    }
    public boolean isInactive(){
        return state == 0;
    }

    /**
     * Reuses the object for a new shot. The sound is skipped only for a player shot with damage
     * 2.
     */
    public void launch(int layer, int x, int y, int dirX, int dirY, int ticks, byte speed, byte damage, boolean playerShot){
        state = 1;
        mode = 0;
        startX = x;
        startY = y;
        this.layer = layer;
        posX = x;
        posY = y;
        stepX = dirX;
        stepY = dirY;
        delay = ticks;
        this.speed = speed;
        power = damage;
        this.playerShot = playerShot;
        if(playerShot && damage == 2) { return; }
        game.playSound(0);
    }

    public void advance(){
        int i;
        if(state != 1){ return; }
        if(delay > 0){
            delay--;
            return;
        }
        posX += stepX;
        posY += stepY;
        // Leaving the level on any side ends the shot. A position equal to the width or height
        // still counts as inside.
        if(posX < 0){
            state = 0;
            return;
        }
        if(posY < 0){
            state = 0;
            return;
        }
        if(posX > game.getLevelPixelWidth()){
            state = 0;
            return;
        }
        if(posY > game.getLevelPixelHeight()) {
            state = 0;
            return;
        }
        game.getTileOnLayer(layer, 2, posX, posY);
        if(speed == 0) {
            // trace the shot step by step until it hits a wall, a target or leaves its path
            do {
                if (state == 0) {
                    return;
                }
                byte b2 = game.getTileOnLayer(layer, 2, posX, posY);
                // Any of these three tile values on plane 2 of the bullet's layer ends the shot at
                // this point.
                if (b2 == 100 || b2 == 110 || b2 == 111) {
                    state = 0;
                    return;
                }
                // Walkers are hit within 8 pixels on both axes, and only when in state 0 on the
                // bullet's layer. A walker's shot stops on one without dealing damage.
                int i2 = 9;
                for (i = 0; i < game.walkers.length; i++) {
                    if (game.walkers[i].state != 0 || game.walkers[i].floor != layer ||
                            Math.abs(game.walkers[i].posX - posX) >= i2 ||
                            Math.abs(game.walkers[i].posY - posY) >= i2) {
                        continue;
                    }
                    if(playerShot){
                        game.walkers[i].damage(100 * power);
                    }
                    state = 0;
                    break;
                }
                if(state == 0){
                    return;
                }
                // Shooters use a taller window: under 9 px across but under 10 px vertically, and
                // only those whose canMove holds. Any shot that reaches one deals damage, whoever
                // fired it.
                i2 = 9; for (i = 0; i < game.shooters.length; i++) {
                    if (!game.shooters[i].canMove() || game.shooters[i].floor != layer ||
                            Math.abs(game.shooters[i].posX - posX) >= i2 ||
                            Math.abs(game.shooters[i].posY - posY) >= (i2 + 1)) {
                        continue;
                    }
                    game.shooters[i].takeDamage(100 * power);
                    state = 0;
                    break;
                }

                if(state == 0){
                    return;
                }

                // The player takes a fixed 10, not scaled by power, and only while game.state is
                // 0, the player is on the bullet's layer and slot is not 3.
                if (game.player.slot != 3 && game.state == 0 && game.layer == layer) {
                    int i3 = 9;
                    if (Math.abs(game.player.posX - posX) < i3 &&
                            Math.abs(game.player.posY - posY) < i3) {

                        game.player.takeHit(10);
                        state = 0;

                        return;
                    }
                }
                
                // stepX and stepY never change inside the loop, so with a non-zero step it ends
                // only through a return, and with a zero step it runs once.
                posX += stepX;
                posY += stepY;
            } while(stepX != 0 || stepY != 0);
            state = 0;
        }
    }
}
