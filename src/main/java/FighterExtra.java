/**
 * 親の FighterData を参照する FighterData.
 */
final class FighterExtra extends FighterData
{
  FighterData parent;
  
  FighterExtra(GameCanvas game) {
		// The parent field is left null here and must be set by the caller.
		super(game);
	}
}
