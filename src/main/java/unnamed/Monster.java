/*
 * Drives a non-player character through four states held in state. STEER aims at the current
 * waypoint of a path built by setPath and hands over to MOVE through setFacing. MOVE steps toward
 * the waypoint on each update and returns to STEER on arrival; on a layer-2 tile of value 100 it
 * stops and may try the door ahead through probeDoor and openDoorAhead. IDLE turns to face
 * world.player, and DEATH follows a four-tick hurt countdown started by takeDamage. A separate
 * cursor walks a dialog script of speaker bytes and text lines. setPath must run before the
 * monster enters STEER or MOVE, because update reads path in those states.
 */
package unnamed;

/**
 * Walks a waypoint path, faces the player while idle, and can open doors it runs into.
 */
public class Monster
{
   public int posX;
   public int posY;
   public int facing;
   public int floor;
   /**
    * Holds one of the four constants below; neither spawn nor reset sets it, so a new monster
    * starts in 0, IDLE.
    */
   public byte state;
   
   public final byte IDLE=0;
   public final byte MOVE=1;
   public final byte STEER=2;
   public final byte DEATH=3;
   
   private int health;
   private byte hurtTimer;
   /**
    * Base pixels per tick in MOVE: setFacing sets 2 for diagonals and 3 for straight moves, and 0
    * stops stepping.
    */
   public int moveDistance;
   
   private int frameIndex;
   /**
    * Walk animation that swings back and forth; frameIndex 1 is the standing frame that stopMoving
    * and reset return to.
    */
   private static final byte[] frameCycle=new byte[]{ 0, 1, 2, 1 };
   
   /**
    * Absolute pixel waypoints; pathStep is the one being approached and never passes the last
    * entry.
    */
   private int[][] path;
   private int pathStep;
   
   private byte[] script;
   private String[] labels;
   private int scriptIndex;
   
   /* pause after trying a door */
   private byte cooldown;
   
   /**
    * Row 0 holds the x step and row 1 the y step for directions 0 to 7: 0 lowers y, 1 raises x, 2
    * raises y, 3 lowers x, and 4 to 7 are the diagonals.
    */
   public static final byte[][] directions=
   {
      {  0,  1,  0, -1,  1,  1, -1, -1 },
      { -1,  0,  1,  0, -1,  1,  1, -1 }
   };
   
   private GameCanvas world;
   
   public Monster( GameCanvas level )
   {
      world=level;
   }
   
   /**
    * Places the monster and clears its per-life values, but leaves state and path as they were.
    */
   public void spawn( int f, int x, int y, int dir )
   {
      floor=f;
      posX=x;
      posY=y;
      facing=dir;
      reset();
   }
   
   public void reset()
   {
      moveDistance=0;
      health=100;
      frameIndex=1;
      scriptIndex=-1;
      script=null;
      labels=null;
      cooldown=0;
      hurtTimer=0;
   }
   
   /**
    * Offsets are in tiles (18 px wide, 20 px high) and each one is relative to the previous
    * waypoint. Example: starting at (36,40), offsets {1,0} and {0,-2} give waypoints (54,40) and
    * (54,0).
    */
   public void setPath( int[][] p )
   {
      int cx=posX;
      int cy=posY;
      
      path=new int[p.length][2];
      for( int i=0; i < p.length; ++i )
      {
         path[i][0]=cx+p[i][0]*18;
         path[i][1]=cy+p[i][1]*20;
         cx=path[i][0];
         cy=path[i][1];
      }
      pathStep=0;
   }
   
   public void setScript( byte[] bytecode, String[] info )
   {
      script=bytecode;
      labels=info;
   }
   
   public boolean canAdvance()
   {
      // True only while idle with at least one line left after the current one.
      return state == IDLE && script != null && scriptIndex < script.length - 1;
   }
   
   public boolean isScriptEnd()
   {
      return script != null && scriptIndex == script.length - 1;
   }
   
   public void rewindScript()
   {
      if( state != IDLE )
      {
         return;
      }
      scriptIndex=-1;
   }
   
   public void advanceScript()
   {
      if( scriptIndex < script.length-1 )
      {
         scriptIndex++;
      }
   }
   
   /**
    * Reads the entry at scriptIndex, so advanceScript must have run at least once; past the end it
    * returns 0.
    */
   public byte currentSpeaker()
   {
      if( scriptIndex < script.length )
      {
         return script[scriptIndex];
      }
      return IDLE;
   }
   
   public String currentLine()
   {
      if( scriptIndex < labels.length )
      {
         return labels[scriptIndex];
      }
      return null;
   }
   
   public boolean canMove()
   {
      // False during the door pause, during the hurt countdown, and after death.
      return cooldown == 0 && hurtTimer == 0 &&
             state != DEATH;
   }
   
   /**
    * Moves the monster and only the waypoints not yet reached, so the remaining route keeps its
    * shape relative to the monster.
    */
   public void shiftPath( int offset )
   {
      posY+=offset;
      for( int i=pathStep; i < path.length; ++i )
      {
         path[i][1]+=offset;
      }
   }
   
   public boolean isAt( int f, int x, int y )
   {
      return( f == floor && x == getTileX() && y == getTileY() );
   }
   
   public int getTileX()
   {
      return( posX/18 );
   }
   
   public int getTileY()
   {
      // Tile rows count up from the bottom of the level. Example: level height 200 px and posY 25
      // give 10-1-1 = 8.
      return( world.getLevelPixelHeight()/20-posY/20-1 );
   }
   
   public int getFrame()
   {
      return( frameCycle[frameIndex] );
   }
   
   public void setState( byte s )
   {
      state=s;
      // Entering STEER zeroes the step and shows the standing frame while the next heading is
      // chosen.
      if( state == STEER )
      {
         stopMoving();
      }
   }
   
   public void setFacing( int dir )
   {
      facing=dir;
      // Any change of heading also starts moving. Diagonals get the smaller base step of 2 px, so
      // their per-axis speed stays close to that of a straight 3 px step.
      setState( MOVE );
      if( directions[0][dir]!=0 && directions[1][dir]!=0 )
      {
         moveDistance=4-2;
      }
      else
      {
         moveDistance=3;
      }
   }
   
   public void stopMoving()
   {
      moveDistance=0;
      frameIndex=1;
   }
   
   public boolean isIncapacitated()
   {
      if( hurtTimer > 0 || state == DEATH )
      {
         return true;
      }
      return false;
   }
   
   public int getHurtProgress()
   {
      // hurtTimer counts from 4 down to 1, which gives 0 to 3; once the countdown is over this
      // stays at 3.
      if( hurtTimer > 0 )
      {
         return 4-hurtTimer;
      }
      return 3;
   }
   
   public void takeDamage( int amount )
   {
      health-=amount;
      // Only a fall below 0 starts the countdown, so exactly 0 health does not. Example: hits of
      // 60 and 60 leave 40 and then -20, which clamps to 0 and arms the 4-tick timer.
      if( health < 0 )
      {
         health=0;
         // Later hits keep health at 0 but cannot restart the timer or replay the sound.
         if( hurtTimer == 0 && state != DEATH )
         {
            hurtTimer=4;
            world.playSound( 1 );
         }
      }
   }
   
   public void openDoorAhead()
   {
      int cx=posX+directions[0][facing]*18/2;
      int cy=posY+directions[1][facing]*20/2;
      if( probeDoor() == Player.OPEN_DOOR )
      {
         world.findHazardOnLayer( floor, cx, cy );
         // Freezes update for 4 ticks after trying a door.
         cooldown=4;
      }
   }
   
   public byte probeDoor()
   {
      if( !canMove() )
      {
         return Player.NO_ACTION;
      }
      // Probes 12 px and 13 px ahead, just inside the next tile.
      int ax=posX+directions[0][facing]*12;
      int ay=posY+directions[1][facing]*13;
      // This local holds a tile value and hides the field, so the layer number is read through
      // this.floor.
      byte floor=world.getTileOnLayer( this.floor, 1, ax, ay );
      byte back=world.getTileOnLayer( this.floor, 2, ax, ay );
      // A door is a tile of 110 or 111 on layer 1 with anything nonzero behind it on layer 2; the
      // matching hazard must be neither locked nor blocked.
      if( (floor==110||floor==111) && back!=0 )
      {
         for( int i=0; i < world.hazards.length; ++i )
         {
            Trap t=world.hazards[i];
            if( t.matchesPixel( this.floor, ax, ay ) &&
                !t.locked && !t.blocked )
            {
               return Player.OPEN_DOOR;
            }
         }
         return Player.NO_ACTION;
      }
      return Player.NO_ACTION;
   }

   public void update()
   {
      // The door pause returns before anything else, so the hurt countdown does not tick during
      // it.
      if( cooldown > 0 )
      {
         --cooldown;
         return;
      }
      if( hurtTimer > 0 )
      {
         --hurtTimer;
         if( hurtTimer == 0 )
         {
            setState( DEATH );
         }
      }
      if( state == DEATH )
      {
         return;
      }
      // With the pause and death ruled out, this only fires while hurtTimer is still above 0,
      // which freezes the monster for the rest of its countdown.
      if( !canMove() )
      {
         return;
      }
      if( state == STEER && pathStep < path.length )
      {
         // Within 3 px counts as arrival. The last waypoint is never passed, so at the end STEER
         // and MOVE trade places every tick without moving.
         if( Math.abs( path[pathStep][0]-posX ) < 3 &&
             Math.abs( path[pathStep][1]-posY ) < 3 &&
             pathStep < path.length-1 )
         {
            pathStep++;
         }
         
         // Fixes x first: the monster moves vertically only once x is within 3 px of the waypoint,
         // and otherwise moves horizontally.
         if( Math.abs( path[pathStep][0]-posX ) < 3 )
         {
            if( path[pathStep][1] < posY )
            {
               setFacing( 0 );
            }
            else
            {
               setFacing( 2 );
            }
         }
         else if( path[pathStep][0] < posX )
         {
            setFacing( 3 );
         }
         else
         {
            setFacing( 1 );
         }
      }
      // Runs in the same tick that STEER switched to MOVE.
      if( state == MOVE && pathStep < path.length )
      {
         int tx, ty, slowdown;
         if( Math.abs( path[pathStep][0]-posX ) < 3 &&
             Math.abs( path[pathStep][1]-posY ) < 3 )
         {
            // Reaching the waypoint hands back to STEER, which picks the next heading.
            setState( STEER );
         }
         else if( moveDistance > 0 )
         {
            // Adds 1 px on odd frames. Example: a straight step alternates between 3 and 4 px.
            tx=( posX+directions[0][facing]*(moveDistance+world.frameCount%2) );
            ty=( posY+directions[1][facing]*(moveDistance+world.frameCount%2) );
            
            // Keeps the centre at least half a tile (9 px, 10 px) inside the level edges.
            if( tx < 9 )
            {
            	tx=9;
            }
            if( ty < 10 )
            {
            	ty=10;
            }
            if( tx > world.getLevelPixelWidth()-9 )
            {
            	tx=world.getLevelPixelWidth()-9;
            }
            if( ty > world.getLevelPixelHeight()-10 )
            {
            	ty=world.getLevelPixelHeight()-10;
            }

            // The blocking probe looks moveDistance*slowdown past the new position; on level 1 it
            // looks three times as far.
            slowdown=1;
            if( world.level == 1 )
            {
               slowdown=3;
            }
            if( world.getTileOnLayer( floor, 2, 
                tx+directions[0][facing]*moveDistance*slowdown, 
                ty+directions[1][facing]*moveDistance*slowdown+1 ) == 100 )
            {
               // Moving right (facing 1) with tile 120 twenty pixels up lets the monster climb to
               // the next floor instead of stopping.
               if( facing == 1 && moveDistance > 0 && world.getTileOnLayer( floor, 2, tx+5, ty-20 ) == 120 )
               {
                  ++floor;
               }
               else
               {
                  // When blocked, the position is restored before the write below, so the monster
                  // stays put, stops, and tries the door ahead.
                  tx=posX;
                  ty=posY;
                  setState( STEER );
                  openDoorAhead();
               }
            }
            posX=tx;
            posY=ty;
            
            ++frameIndex;
            if( frameIndex >= frameCycle.length )
            {
               frameIndex=0;
            }
         }
      }
      if( state == IDLE )
      {
         int tx=world.player.posX;
         int ty=world.player.posY;
         // Within half a tile on one axis it faces straight along the other axis; otherwise it
         // picks the diagonal. Example: the player at 20 px right and 30 px up gives facing 4.
         if( Math.abs( tx-posX ) < 9 )
         {
            if( ty < posY )
            {
               facing=0;
            }
            else
            {
               facing=2;
            }
         }
         else if( Math.abs( ty-posY ) < 10 )
         {
            if( tx < posX )
            {
               facing=3;
            }
            else
            {
               facing=1;
            }
         }
         else if( tx < posX && ty < posY )
         {
            facing=7;
         }
         else if( tx > posX && ty < posY )
         {
            facing=4;
         }
         else if( tx < posX && ty > posY )
         {
            facing=6;
         }
         else
         {
            facing=5;
         }
         // Outside world.state 1, idle monsters face direction 0.
         if( world.state != 1 )
         {
            facing=0;
         }
      }
   }
}
