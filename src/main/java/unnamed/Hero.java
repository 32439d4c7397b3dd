package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Position is in pixels. Tiles are 24 px square, and tile Y is counted from the
 * bottom row of the level (see getTileY).
 */
public class Hero
{
   public int x;   
   public int y;
   public int direction;
   public int movement;
   public int health;
   public int armor;
   public int weapon;
   
   public boolean hasKeyCard;
   public boolean hasDocument;
   public Door currentDoor;
   /**
    * The sniper rifle found (level 7).
    */
   public boolean specialBonus;
   
   private final byte PISTOL=0;
   private final byte GRENADE=2;
   private final byte SNIPER=3;
   
   public static final byte NO_ACTION=-1;
   public static final byte TALK=0;
   public static final byte DEFUSE=1;
   public static final byte OPEN_DOOR=2;
   
   private int frame;
   /**
    * Walk cycle. Index 1 is the standing pose, which reset and stop return to.
    */
   private static final byte[] frames=new byte[]{ 0, 1, 2, 1 };
   
   /**
    * Per weapon (pistol, machine gun, grenade, sniper): durability is the charge (the clip) used
    * by fire, and quantity is the reserve that refills the charge up to 10.
    */
   private int[] durability=new int[4];
   private int[] quantity=new int[4];

   private RescueMissionCanvas world;
   private Hostage target;
   
   /**
    * Row 0 is the x step and row 1 is the y step. Indices 0-3 are straight directions and 4-7 are
    * diagonals.
    */
   public static final byte[][] directions=
   {
      {  0,  1,  0, -1,  1,  1, -1, -1 },
      { -1,  0,  1,  0, -1,  1,  1, -1 }
   };
   
   private byte reloadTimer;
   private byte actionTimer;
   public byte fireDelay;
   private byte deathTimer;
   private byte throwTimer;
   public byte state;
   
   private int targetX;
   private int targetY;
	
	public Hero( RescueMissionCanvas level )
	{
	   world=level;
	}
	
	public void init( int x, int y, int f )
	{
	   this.x=x;
	   this.y=y;
	   direction=f;
	   // reset leaves position and direction alone, so they must be set before it.
	   reset();
	}
	
	public void reset()
	{
	   movement=0;
      health=100;
      armor=100;
      frame=1;
   	fireDelay=0;
   	deathTimer=0;
   	reloadTimer=0;
   	actionTimer=0;
   	throwTimer=0;
      for( int i=0; i < durability.length; ++i )
      {
         durability[i]=0;
         quantity[i]=0;
      }
      weapon=PISTOL;
      hasKeyCard=false;
      hasDocument=false;
      specialBonus=false;
      state=0;
	}
	
	/**
	 * Skips a weapon whose charge and reserve are both empty, but only while some reserve is left
	 * anywhere. With everything empty it stops on the next weapon. The cycle leaves out the
	 * sniper, which is kept once held.
	 */
	public void nextWeapon()
	{
      if( weapon == SNIPER )
      {
         return;
      }
      weapon++;
      if( weapon >= durability.length-1 )
      {
         weapon=0;
      }
      
      int sum=0;
      for( int i=0; i < quantity.length; ++i )
      {
         sum+=quantity[i];
      }
      if( sum > 0 && durability[weapon] == 0 && quantity[weapon] == 0 )
      {
         nextWeapon();
      }
	}
	
	public int getClipAmmo()
	{
	   return durability[weapon];
	}
	
   public int getReserveAmmo()
   {
      return quantity[weapon];
   }
   
   /**
    * Rounds up to whole loads of 10, or counts single units for grenades. Example: a reserve of
    * 25 gives 2+1 = 3.
    */
   public int getAmmoCount()
   {
      int d=10;
      if( weapon == GRENADE )
      {
         d=1;
      }
      
      int extra=quantity[weapon]%d>0 ? 1 : 0;
      return quantity[weapon]/d+extra;
   }
   
	public int getTotal( int item )
	{
	   return quantity[item]+durability[item];
	}
	
	public boolean isIdle()
	{
	   return fireDelay == 0 && reloadTimer == 0 && actionTimer == 0 && throwTimer == 0 && deathTimer == 0;
	}
	
	/**
	 * Only arms reloadTimer. The reserve moves into the charge when update counts the timer down to
	 * 0. The machine gun (weapon 1) waits 8 ticks instead of 4.
	 */
	public void performAction()
	{
	   if( weapon == GRENADE )
	   {
	      return;
	   }
	   
	   if( !isIdle() || quantity[weapon] == 0 )
      {
         return;
      }
      
   	if( durability[weapon] < 10 )
   	{
         reloadTimer=4;
         if( weapon == 1 )
         {
            reloadTimer*=2;
         }
   	}
   	
	}

   public boolean isAt( int x, int y )
   {
      return( x == getTileX() && y == getTileY() );
   }
   
   public int getTileX()
   {
      return( x/24 );
   }
   
   public int getTileY()
   {
      // Flips the axis so rows count from the bottom. Example: level height 240 and y 5 give
      // 10-0-1 = 9.
      return( world.getLevelHeight()/24-y/24-1 );
   }
   
   public int getRunFrame()
   {
      return( frames[frame] );
   }
   
	public void walk( int d )
	{
   	// Turning is ignored while any timer runs.
   	if( !isIdle() )
   	{
   	   return;
   	}
   	direction=d;
   	// Diagonals move 4 px on each axis per tick and straight moves 6 px, so diagonal travel is not
   	// much faster.
   	if( directions[0][d]!=0 && directions[1][d]!=0 )
   	{
         movement=4;
      }
      else
      {
         movement=6;
      }
	}
	
	public void stop()
	{
	   movement=0;
      frame=1;
	}
   
	public void nextActionSlot()
	{
      // Same probe point as getActionSlot, 16 px ahead on both axes; keep the two in sync.
      int ax=x+directions[0][direction]*16;
      int ay=y+directions[1][direction]*16;
      // Each check re-runs getActionSlot, which also refreshes target and currentDoor.
      if( getActionSlot() == TALK )
      {
         world.startDialog( target );
      }
      if( getActionSlot() == DEFUSE )
      {
         for( int i=0; i < world.items.length; ++i )
         {
            Item p=world.items[i];
            if( p.matches( world.layer, ax, ay ) )
            {
               p.setState( (byte)1 );
            }
         }
      }
      if( getActionSlot() == OPEN_DOOR )
      {
         Door t=world.findDoor( ax, ay );
         if( t != null )
         {
         	actionTimer=4;
         	// On level 4 this disables only the first terrorist whose start tile shares a row or
         	// column with the door and lies within 2 tiles of it.
         	if( world.level == 4 )
         	{
               int tx=t.tileX;
               int ty=t.tileY;
               for( int i=0; i < world.terrorists.length; ++i )
               {
                  Terrorist w=world.terrorists[i];
                  int wx=w.spawnTileX();
                  int wy=w.spawnTileY();
                  // && binds tighter than ||, so this is the same column within 2 rows, or the
                  // same row within 2 columns.
                  if( tx == wx && Math.abs( ty-wy )<3 || ty == wy && Math.abs( tx-wx )<3 )
                  {
                     w.active=false;
                     return;
                  }
               }
         	}
         }
      }
	}
	
	/* Determines what interacting with the spot in front of the hero would do */
	public byte getActionSlot()
	{
	   // Priority order: a hostage with dialog in front, then a locked door, then a bomb tile.
	   // Sets target or currentDoor as a side effect.
	   if( !isIdle() )
	   {
	      return NO_ACTION;
	   }
	   if( weapon == SNIPER )
	   {
	      return NO_ACTION;
	   }
      int ax=x+directions[0][direction]*16;
      int ay=y+directions[1][direction]*16;
      for( int i=0; i < world.hostages.length; ++i )
      {
         if( world.hostages[i].layer == world.layer && world.hostages[i].state == 0 && world.hostages[i].hasMoreDialog()
               && Math.abs( world.hostages[i].x-ax ) < 24 && Math.abs( world.hostages[i].y-ay ) < 24 )
         {
            target=world.hostages[i];
            return TALK;
         }
      }
      byte front=world.getTileAt( 1, ax, ay );
      byte back=world.getTileAt( 2, ax, ay );
      if( (front==110||front==111) && back!=0 )
      {
         for( int i=0; i < world.doors.length; ++i )
         {
            if( world.doors[i].matchesPixel( world.layer, ax, ay ) && !world.doors[i].locked )
            {
               currentDoor=world.doors[i];
               return OPEN_DOOR;
            }
         }
      }
      if( front == 86 )
      {
         return DEFUSE;
      }
      return NO_ACTION;
	}
	
	public void fire()
	{
   	if( !isIdle() )
   	{
   	   return;
   	}
   	// Spends one charge. Every weapon except the grenade fires a shot that starts half a tile
   	// ahead (12 px) and moves 5 px per tick. A grenade is thrown 8 px per tick for 9 ticks (3
   	// tiles) and the next one is taken from the reserve.
   	if( durability[weapon] > 0 )
   	{
   	   --durability[weapon];
      	if( weapon != GRENADE )
      	{
      	   fireDelay=3;
            world.spawnGrenade( world.layer, 
                  x+directions[0][direction]*24/2, 
                  y+directions[1][direction]*24/2, 
                  directions[0][direction]*5, directions[1][direction]*5, 0, (byte)0, (byte)(weapon+1), true );
      	}
      	else
      	{
      	   throwTimer=4;
            world.spawnGrenade( world.layer, x, y,
                  directions[0][direction]*8, directions[1][direction]*8, 0, (byte)9, (byte)(weapon+1), true );
            if( quantity[weapon] > 0 )
            {
               --quantity[weapon];
               durability[weapon]=1;
            }
      	}
         if( durability[weapon] == 0 && quantity[weapon] == 0 )
         {
            nextWeapon();
         }
   	}
   	else
   	{
   	   // With no charge left, attacking starts a recharge instead.
   	   performAction();
   	}
	}
	
	public boolean isShooting()
	{
	   return( fireDelay > 0 );
	}
	
	public boolean isReloading()
	{
	   return( reloadTimer > 0 );
	}

	/**
	 * reloadTimer counts 4 (8 for the machine gun) down to 1, giving frames 0 to 3 (twice).
	 */
	public int getReloadFrame()
	{
	   return( 4-reloadTimer%4 )%4;
	}

	public boolean isThrowing()
	{
	   return( throwTimer > 0 );
	}

	public int getThrowFrame()
	{
	   return( 4-throwTimer );
	}

	public boolean isOpeningDoor()
	{
	   return( actionTimer > 0 );
	}

	public int getOpenDoorFrame()
	{
	   return( 4-actionTimer );
	}

   public boolean isDying()
   {
      return( deathTimer > 0 || state == 1 );
   }
	
	/**
	 * deathTimer counts 4 down to 1, giving frames 0 to 3. Once it has run out, the last frame (3)
	 * holds.
	 */
	public int getDieFrame()
	{
	   final int totalFrames=4;
	   final int naps=1;
	   
	   if( deathTimer > 0 )
	   {
   	   return( totalFrames-deathTimer )/naps;
   	}
   	else
   	{
   	   return( totalFrames-1 );
   	}
	}
	
	/**
	 * Per call: armor drops by 6 and snaps to 0 below 5. Health drops by 2, or by 8 once armor
	 * is empty. From full, armor empties on call 16 with health at 68, and health reaches 0 on
	 * call 24.
	 */
	public void takeHit( int time )
	{
	   /* not happening with the sniper */
	   if( weapon == SNIPER )
	   {
	      return;
	   }

      final int armorLoss=6;
      final int healthLoss=2;
      
	   int h=healthLoss;
      if( armor > 0 )
      {
         armor-=armorLoss;
         if( armor < 5 )
         {
            armor=0;
         }
      }
      else
      {
         h=4*healthLoss;
      }
      health-=h;
      if( health <= 5 )
      {
         health=0;
         // The guard starts the death countdown and its sound only once.
         if( deathTimer == 0 && state != 1 )
         {
         	deathTimer=4;
         	world.playSound( 3 );
         }
      }
	}
   


   public void addAmmo( int t, int value )
   {
      // The reserve gains twice the value and then fills the charge to 10. Example: value 15 with
      // charge 4 gives +30 then -6.
      quantity[t]+=2*value;
      if( t != GRENADE && durability[t] < 10 )
      {
         quantity[t]-=10-durability[t];
         durability[t]=10;
      }
      if( t == GRENADE )
      {
         --quantity[t];
         durability[t]=1;
      }
      if( t == SNIPER )
      {
         weapon=SNIPER;
      }
   }
   
   /**
    * Keeps the target 12 px from the edges, then
    * cancels the move if the step runs into tile 100 on layer 2.
    */
   public void clampTarget()
   {
      int gap=2;
      
      if( targetX < gap+10 )
      {
         targetX=gap+10;
      }
      if( targetY < gap+10 )
      {
         targetY=gap+10;
      }
      if( targetX > world.getLevelWidth()-gap-10 )
      {
         targetX=world.getLevelWidth()-gap-10;
      }
      if( targetY > world.getLevelHeight()-gap-10 )
      {
         targetY=world.getLevelHeight()-gap-10;
      }

      if( weapon != SNIPER )
      {
   	   int a=world.getTileAt( 2, 
   	         targetX+directions[0][direction]*movement/1, targetY+directions[1][direction]*movement/2 );
   	   if( a == 100 )
   	   {
   	   	// Moving in direction 1 with tile 120 one row (24 px) away raises the layer and keeps the
   	   	// target unchecked.
   	   	if( direction==1 && movement>0 && world.getTileAt( 2, targetX+directions[0][direction]*movement*2, targetY-24 ) == 120 )
   	   	{
   	   		world.layer+=1;
   	   		return;
   	   	}
   	      targetX=x;
   	      targetY=y;
   	   }
   	   
   	   // Vertical moves also probe 2 px to each side of centre, so the body's edge cannot cross a
   	   // blocking tile.
   	   if( directions[1][direction]*movement!=0 && (targetX != x || targetY != y) )
   	   {
   	   	byte b, c;
	         b=world.getTileAt( 2, targetX+2, targetY+directions[1][direction]*movement );
            c=world.getTileAt( 2, targetX-2, targetY+directions[1][direction]*movement );
   		   if( b==100 || c==100 )
   		   {
   	         targetX=x;
   	         targetY=y;
   		   }
   	   }
   	   
   	   if( directions[0][direction]*movement!=0 && (targetX != x || targetY != y) )
   	   {
   	   	byte b, c;
	         b=world.getTileAt( 2, targetX+directions[0][direction]*movement, targetY+2 );
            c=world.getTileAt( 2, targetX+directions[0][direction]*movement, targetY-2 );
   		   if( b==100 || c==100 )
   		   {
   	         targetX=x;
   	         targetY=y;
   		   }
      	}
      }
   	
   }

   public void update()
   {
      if( fireDelay > 0 )
      {
         --fireDelay;
      }
		if( reloadTimer > 0 )
		{
			--reloadTimer;
			if( reloadTimer==0 )
			{
			   // Moves at most what the reserve holds. Example: charge 3 with reserve 5 becomes
			   // charge 8 with reserve 0.
			   int refill=10-durability[weapon];
			   if( refill>quantity[weapon] )
			   {
			   	refill=quantity[weapon];
			   }
   			durability[weapon]+=refill;
   			quantity[weapon]-=refill;
			}
		}
		if( actionTimer > 0 )
		{
			--actionTimer;
		}
		if( throwTimer > 0 )
		{
			--throwTimer;
		}
		if( deathTimer > 0 )
		{
			--deathTimer;
		   if( deathTimer==0 )
   		{
   			state=1;
   		}

		}
		// A dead hero stops after the timers: no movement and no items.
		if( state == 1 )
		{
		   return;
		}

      
      if( movement>0 )
      {
         targetX=x+directions[0][direction]*movement;
         targetY=y+directions[1][direction]*movement;
         clampTarget();
         
         if( weapon != SNIPER )
         {
   	      // A blocked diagonal retries at 2/3 movement, first vertically and then horizontally, so
   	      // the hero slides along walls. Movement 4 gives 2 px.
   	      if( targetX == x && targetY == y && directions[0][direction]!=0 && directions[1][direction]!=0 )
   	      {
   	         targetX=x;
   	         targetY=y+directions[1][direction]*movement*2/3;
   	         clampTarget();
   	         if( targetX == x && targetY == y )
   	         {
               targetX=x+directions[0][direction]*movement*2/3;
               targetY=y;
               clampTarget();
   	         }
   	      }
   	      // An active terrorist on this layer within 11 px cancels the move, overriding any
   	      // slide.
   	      for( int i=0; i < world.terrorists.length; ++i )
   	      {
   	         if( world.terrorists[i].state == 0 && world.terrorists[i].layer == world.layer &&
   	             Math.abs(world.terrorists[i].x-targetX) < 12 && Math.abs(world.terrorists[i].y-targetY) < 12 )
   	         {
   	            targetX=x;
   	            targetY=y;
   	         }
   	      }
   	   }
         
         x=targetX;
         y=targetY;
         
         ++frame;
         if( frame >= frames.length )
         {
            frame=0;
         }
         
         // The pickup probe is 16 px ahead on both axes, as in nextActionSlot.
         int px=x+directions[0][direction]*16;
         int py=y+directions[1][direction]*16;
         byte tile=world.getTileAt( 1,
               px, py );
         
         // Weapons 51 to 54; the sniper rifle (54) is only found, as the special bonus.
         if( tile >= 51 && tile <= 54 )
         {
            if( tile != 54 )
            {
            	int t=tile-51;
            	quantity[t]+=60;
            	if( t == GRENADE )
            	{
            	   quantity[t]-=21;
            	   durability[t]=1;
            	}
            	else if( durability[t] < 10 )
            	{
   	         	quantity[t]-=10-durability[t];
   	         	durability[t]=10;
            	}
            	if( t != GRENADE )
                  weapon=t;
            }
            else
            {
               specialBonus=true;
            }
            // Clearing the tile makes this pickup apply only once.
            world.setTileAt( 1, px, py, (byte)0 );
         }
         // Health and armor items are left in place when already full.
         if( tile >= 81 && tile <= 85 )
         {
            for( int i=0; i < world.items.length; ++i )
            {
               Item p=world.items[i];
               if( p.matches( world.layer, px, py ) )
               {
	            	switch( p.type )
	            	{
	               case 0:
	            	   if( health < 100 )
	            	   {
	                     health=100;
	            		   p.setState( (byte)1 );
	            	   }
	            		break;
	               case 1:
	                  hasKeyCard=true;
	                  p.setState( (byte)1 );
	                  break;
	               case 2:
	            	   if( armor < 100 )
	            	   {
	                     armor=100;
	                     p.setState( (byte)1 );
	            	   }
	            		break;
	               case 3:
	                  hasDocument=true;
	                  p.setState( (byte)1 );
	                  break;
	               case 4:
	                  quantity[0]+=20;
	                  p.setState( (byte)1 );
	                  break;
	               default:
            	      break;
	            	}
            	}
            }
            return;
         }
      }
   }

   public DataOutputStream save( DataOutputStream out ) throws IOException
   {
      out.writeInt( x );
      out.writeInt( y );
      out.writeInt( direction );
      out.writeInt( health );
      out.writeInt( armor );
      out.writeInt( weapon );
      for( int i=0; i < durability.length; ++i )
      {
         out.writeInt( durability[i] );
         out.writeInt( quantity[i] );
      }
      out.writeBoolean( hasKeyCard );
      out.writeBoolean( hasDocument );
      out.writeBoolean( specialBonus );
      out.writeByte( state );
      return out;
   }

   public DataInputStream load( DataInputStream in ) throws IOException
   {
      x=in.readInt();
      y=in.readInt();
      direction=in.readInt();
      reset();
      health=in.readInt();
      armor=in.readInt();
      weapon=in.readInt();
      for( int i=0; i < durability.length; ++i )
      {
         durability[i]=in.readInt();
         quantity[i]=in.readInt();
      }
      hasKeyCard=in.readBoolean();
      hasDocument=in.readBoolean();
      specialBonus=in.readBoolean();
      state=in.readByte();
      return in;
   }
}
