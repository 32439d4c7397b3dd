/*
 * Drives one hostage: a path of pixel waypoints built from tile offsets, a four-state machine, a
 * dialog script and a dying countdown. update runs once per frame. STEER picks a straight heading
 * toward the current waypoint through setFacing, which switches to MOVE. MOVE steps until the
 * hostage is within 3 px of the waypoint, then hands back to STEER. A step into tile 100 on layer
 * 2 either climbs to the next layer or stops the hostage and tries the door ahead, pausing it for
 * 4 updates. save and load stream position, state, health and path, but not the dialog.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Walks a waypoint path, faces the hero while idle, and can open doors it runs into.
 */
public class Hostage
{
   public int x;
   public int y;
   public int direction;
   public int layer;
   /**
    * Holds one of IDLE, MOVE, STEER or DEATH. Setting it through setState(STEER) also halts the
    * step length.
    */
   public byte state;
   
   public final byte IDLE=0;
   public final byte MOVE=1;
   public final byte STEER=2;
   public final byte DEATH=3;
   
   private int health;
   /**
    * Counts down from 4 once health runs out. While it is nonzero the hostage cannot move, and at
    * 0 update sets DEATH.
    */
   private byte hurtTimer;
   /**
    * Pixels per step, set by setFacing to 2 for a diagonal and 3 for a straight heading. update
    * adds 1 on odd frames.
    */
   public int moveDistance;
   
   private int frameIndex;
   private static final byte[] frameCycle=new byte[]{ 0, 1, 2, 1 };
   
   /**
    * Waypoints in absolute pixels. pathStep indexes the one being walked to.
    */
   private int[][] path;
   private int pathStep;
   
   /**
    * script holds one speaker byte per entry and labels holds the matching line. scriptIndex is -1
    * before the first line.
    */
   private byte[] script;
   private String[] labels;
   private int scriptIndex;
   
   /* the pause at a door being opened */
   private byte cooldown;
   
   /**
    * Row 0 is the x step and row 1 the y step for directions 0 to 7. Direction 0 lowers y, 1
    * raises x, 2 raises y, 3 lowers x, and 4 to 7 are the diagonals.
    */
   public static final byte[][] directions=
   {
      {  0,  1,  0, -1,  1,  1, -1, -1 },
      { -1,  0,  1,  0, -1,  1,  1, -1 }
   };
   
   private RescueMissionCanvas world;
   
   public Hostage( RescueMissionCanvas level )
   {
      world=level;
   }
   
   public void init( int f, int x, int y, int dir )
   {
      layer=f;
      this.x=x;
      this.y=y;
      direction=dir;
      reset();
   }
   
   public void reset()
   {
      moveDistance=0;
      health=100;
      frameIndex=1;
      scriptIndex=-1;
      // reset drops the dialog, so setDialog has to be called again after init or load for the
      // hostage to talk.
      script=null;
      labels=null;
      cooldown=0;
      hurtTimer=0;
   }
   
   /**
    * Each entry is a tile offset from the previous waypoint. Example: start (36,36) with
    * {{1,0},{0,2}} gives (60,36) and then (60,84).
    */
   public void setPath( int[][] p )
   {
      int cx=x;
      int cy=y;
      
      path=new int[p.length][2];
      for( int i=0; i < p.length; ++i )
      {
         path[i][0]=cx+p[i][0]*24;
         path[i][1]=cy+p[i][1]*24;
         cx=path[i][0];
         cy=path[i][1];
      }
      // Walking restarts from the first waypoint whenever a new path is set.
      pathStep=0;
   }
   
   public void setDialog( String[] lines, byte[] speakers )
   {
      script=speakers;
      labels=lines;
   }
   
   /**
    * scriptIndex starts at -1, so the first nextDialog lands on entry 0. The last entry cannot
    * be advanced past.
    */
   public boolean hasMoreDialog()
   {
      // Only an idle hostage can be talked to. A script of n entries offers lines while
      // scriptIndex is below n-1.
      return state == IDLE && script != null && scriptIndex < script.length - 1;
   }
   
   public boolean isScriptEnd()
   {
      return script != null && scriptIndex == script.length - 1;
   }
   
   public void endDialog()
   {
      if( state != IDLE )
      {
         return;
      }
      // Rewinds to -1 so the same conversation can start again. A hostage that is not idle keeps
      // its place.
      scriptIndex=-1;
   }
   
   /**
    * setDialog must have been called first. The index stops at the last entry.
    */
   public void nextDialog()
   {
      if( scriptIndex < script.length-1 )
      {
         scriptIndex++;
      }
   }
   
   public byte getSpeaker()
   {
      // Past the end this returns 0, the value of IDLE.
      if( scriptIndex < script.length )
      {
         return script[scriptIndex];
      }
      return IDLE;
   }
   
   public String getDialogLine()
   {
      if( scriptIndex < labels.length )
      {
         return labels[scriptIndex];
      }
      return null;
   }
   
   public boolean canMove()
   {
      // Pausing at a door, the dying countdown and DEATH each stop movement, door probing and hits
      // from shots.
      return cooldown == 0 && hurtTimer == 0 &&
             state != DEATH;
   }
   
   /**
    * Moves the hostage and only the waypoints not yet reached.
    */
   public void shiftPath( int offset )
   {
      y+=offset;
      // Waypoints already passed keep their y, and only those from pathStep on move with the
      // hostage.
      for( int i=pathStep; i < path.length; ++i )
      {
         path[i][1]+=offset;
      }
   }
   
   public boolean isAt( int f, int x, int y )
   {
      return( f == layer && x == getTileX() && y == getTileY() );
   }
   
   public int getTileX()
   {
      return( x/24 );
   }
   
   public int getTileY()
   {
      // Rows are counted from the bottom, as in Hero.getTileY.
      return( world.getLevelHeight()/24-y/24-1 );
   }
   
   public int getRunFrame()
   {
      return( frameCycle[frameIndex] );
   }
   
   public void setState( byte s )
   {
      state=s;
      if( state == STEER )
      {
         stopMoving();
      }
   }
   
   public void setFacing( int dir )
   {
      direction=dir;
      setState( MOVE );
      // Diagonal steps are shorter: 2 per axis, or 3 on odd frames, against 3 or 4 for a straight
      // step.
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
   
   public boolean isDying()
   {
      if( hurtTimer > 0 || state == DEATH )
      {
         return true;
      }
      return false;
   }
   
   public int getDieFrame()
   {
      if( hurtTimer > 0 )
      {
         return 4-hurtTimer;
      }
      return 3;
   }
   
   public void takeDamage( int amount )
   {
      health-=amount;
      // The check is below 0, not at 0. Example: a hit of 100 on full health leaves exactly 0 and
      // starts no countdown, and only the next hit does.
      if( health < 0 )
      {
         health=0;
         if( hurtTimer == 0 && state != DEATH )
         {
            // After 4 ticks update moves the hostage to DEATH.
            hurtTimer=4;
            world.playSound( 3 );
         }
      }
   }
   
   public void openDoorAhead()
   {
      // This point is half a tile ahead, while probeDoor tests 16 px ahead.
      int cx=x+directions[0][direction]*24/2;
      int cy=y+directions[1][direction]*24/2;
      if( probeDoor() == Hero.OPEN_DOOR )
      {
         world.findDoorAt( layer, cx, cy );
         // Freezes update for 4 frames, and getOpenDoorFrame shows frames 0 to 3 meanwhile.
         cooldown=4;
      }
   }
   
   /** The pause at a door it found closed (openDoorAhead). */
   public boolean isOpeningDoor()
   {
      return cooldown > 0;
   }
   
   public int getOpenDoorFrame()
   {
      return 4-cooldown;
   }
   
   public byte probeDoor()
   {
      // A hostage that is paused, dying or dead reports no door.
      if( !canMove() )
      {
         return Hero.NO_ACTION;
      }
      int ax=x+directions[0][direction]*16;
      int ay=y+directions[1][direction]*16;
      byte front=world.getTileInLayer( this.layer, 1, ax, ay );
      byte back=world.getTileInLayer( this.layer, 2, ax, ay );
      // A closed door is tile 110 or 111 on layer 1 with a nonzero tile on layer 2, the same test
      // Hero.getActionSlot uses.
      if( (front==110||front==111) && back!=0 )
      {
         for( int i=0; i < world.doors.length; ++i )
         {
            Door t=world.doors[i];
            // Unlike the hero, a hostage ignores blocked doors.
            if( t.matchesPixel( this.layer, ax, ay ) &&
                !t.locked && !t.blocked )
            {
               return Hero.OPEN_DOOR;
            }
         }
         return Hero.NO_ACTION;
      }
      return Hero.NO_ACTION;
   }

   public void update()
   {
      // The pause returns early, so the dying countdown does not advance while a door is being
      // opened.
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
      if( !canMove() )
      {
         return;
      }
      // The index moves on only when the hostage is within 3 px of the waypoint and it is not the
      // last one. A heading is then picked: vertical once x is within 3 px, else horizontal.
      // Example: at (36,36) aiming for (60,36), x differs by 24 and 60 is greater, so setFacing(1)
      // is called. That switches to MOVE, and the block below steps in the same update.
      if( state == STEER && pathStep < path.length )
      {
         if( Math.abs( path[pathStep][0]-x ) < 3 &&
             Math.abs( path[pathStep][1]-y ) < 3 &&
             pathStep < path.length-1 )
         {
            pathStep++;
         }
         
         if( Math.abs( path[pathStep][0]-x ) < 3 )
         {
            if( path[pathStep][1] < y )
            {
               setFacing( 0 );
            }
            else
            {
               setFacing( 2 );
            }
         }
         else if( path[pathStep][0] < x )
         {
            setFacing( 3 );
         }
         else
         {
            setFacing( 1 );
         }
      }
      if( state == MOVE && pathStep < path.length )
      {
         int tx, ty, slowdown;
         // At the last waypoint STEER and MOVE hand over to each other each update without a step,
         // so the hostage stays put there.
         if( Math.abs( path[pathStep][0]-x ) < 3 &&
             Math.abs( path[pathStep][1]-y ) < 3 )
         {
            // Reaching the waypoint hands back to STEER, which picks the next heading.
            setState( STEER );
         }
         else if( moveDistance > 0 )
         {
            // Odd frames add 1 px, so the average speed lies half a pixel above moveDistance.
            tx=( x+directions[0][direction]*(moveDistance+world.frameCount%2) );
            ty=( y+directions[1][direction]*(moveDistance+world.frameCount%2) );
            
            // Keeps the hostage 12 px inside the level edges.
            if( tx < 12 )
            {
            	tx=12;
            }
            if( ty < 12 )
            {
            	ty=12;
            }
            if( tx > world.getLevelWidth()-12 )
            {
            	tx=world.getLevelWidth()-12;
            }
            if( ty > world.getLevelHeight()-12 )
            {
            	ty=world.getLevelHeight()-12;
            }

            slowdown=1;
            // On level 1 the wall probe reaches three steps past the target instead of one.
            if( world.level == 1 )
            {
               slowdown=3;
            }
            // The probe looks one step beyond the target with 1 px more in y, so the hostage stops
            // before touching a wall.
            if( world.getTileInLayer( layer, 2, 
                tx+directions[0][direction]*moveDistance*slowdown, 
                ty+directions[1][direction]*moveDistance*slowdown+1 ) == 100 )
            {
               // Moving in direction 1 into a wall with tile 120 24 px above raises the layer, and
               // the step is still taken.
               if( direction == 1 && moveDistance > 0 && world.getTileInLayer( layer, 2, tx+5, ty-24 ) == 120 )
               {
                  ++layer;
               }
               else
               {
                  // Blocked: the hostage keeps its place, halts through STEER and tries to open a
                  // door ahead, which pauses it for 4 updates if one is there.
                  tx=x;
                  ty=y;
                  setState( STEER );
                  openDoorAhead();
               }
            }
            x=tx;
            y=ty;
            
            ++frameIndex;
            if( frameIndex >= frameCycle.length )
            {
               frameIndex=0;
            }
         }
      }
      // An idle hostage turns toward the hero, picking one of eight directions from the 12 px
      // bands on each axis.
      if( state == IDLE )
      {
         int tx=world.player.x;
         int ty=world.player.y;
         // Within 12 px horizontally it faces vertically. Within 12 px vertically it faces
         // horizontally. Otherwise it faces the diagonal toward the hero.
         if( Math.abs( tx-x ) < 12 )
         {
            if( ty < y )
            {
               direction=0;
            }
            else
            {
               direction=2;
            }
         }
         else if( Math.abs( ty-y ) < 12 )
         {
            if( tx < x )
            {
               direction=3;
            }
            else
            {
               direction=1;
            }
         }
         else if( tx < x && ty < y )
         {
            direction=7;
         }
         else if( tx > x && ty < y )
         {
            direction=4;
         }
         else if( tx < x && ty > y )
         {
            direction=6;
         }
         else
         {
            direction=5;
         }
         // Outside world mode 1 an idle hostage always faces direction 0.
         if( world.mode != 1 )
         {
            direction=0;
         }
      }
   }

   /**
    * Dialog, the door pause and the run frame are not written. Field order must match load.
    */
   public DataOutputStream save( DataOutputStream out ) throws IOException
   {
      out.writeInt( layer );
      out.writeInt( x );
      out.writeInt( y );
      out.writeInt( direction );
      out.writeByte( state );
      out.writeInt( health );
      out.writeByte( hurtTimer );
      out.writeInt( moveDistance );
      out.writeInt( pathStep );
      out.writeInt( path.length );
      for( int i=0; i < path.length; ++i )
      {
         out.writeInt( path[i][0] );
         out.writeInt( path[i][1] );
      }
      return out;
   }

   public DataInputStream load( DataInputStream in ) throws IOException
   {
      layer=in.readInt();
      x=in.readInt();
      y=in.readInt();
      direction=in.readInt();
      // reset runs after position and direction are read, and before the rest, so the loaded
      // values replace its defaults. It also clears the dialog and the door pause.
      reset();
      state=in.readByte();
      health=in.readInt();
      hurtTimer=in.readByte();
      moveDistance=in.readInt();
      pathStep=in.readInt();
      // The waypoint count comes first, matching save, and sizes the array before the pairs are
      // read.
      path=new int[in.readInt()][2];
      for( int i=0; i < path.length; ++i )
      {
         path[i][0]=in.readInt();
         path[i][1]=in.readInt();
      }
      return in;
   }
}
