/*
 * Sets up a BSMenu around a new FruitMachine2Canvas.
 */
import com.jalderia.bsmenu2midp2.sony.BSMenu;

public class FruitMachine2 extends BSMenu
{
	public FruitMachine2()
	{
		super(new FruitMachine2Canvas(), true, true, new int[] { 0xFFFFFF, 0x000000 });
		// Yellow, as an RGB value.
		bsfClosestFontColor = 0xFFFF00;
	}
}
