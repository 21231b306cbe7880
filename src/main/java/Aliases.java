/*
 * The names the first commit's files give to classes that were joined. Each file of the program was written
 * with its own name for the classes of the others; the joined class holds the members, and these names stay
 * for the files that call it by them (static members only).
 */
final class GameCore extends Game { private GameCore() { super(null, null); } }
final class UiDraw extends MenuRenderer {}
final class SliderRenderer extends MenuRenderer {}
final class DialogDrawer extends MenuRenderer {}
final class MenuFrame extends MenuRenderer {}
final class DialogPainter extends MenuRenderer {}
final class TextWrap extends MenuRenderer {}
final class TextLayout extends MenuRenderer {}
final class Fonts extends TextDraw {}
final class TextRenderer extends TextDraw {}
final class Painter extends TextDraw {}
final class Text extends StringUtil {}
final class Codec extends StringUtil {}
final class TextUtil extends StringUtil {}
final class Log extends StringUtil {}
final class Util extends StringUtil {}
final class Stats extends StatsReport {}
final class Dialog2 extends ChatManager {}
final class ConnectScreen extends LoginScreen {}
final class StatsText extends StatsTable {}
final class Arena extends Holder {}
final class Roster extends Holder {}
final class PopupBox extends ItemGrid { private PopupBox() { super(0, 0, 0); } }
final class PlayerInfo extends GameScreen {}
abstract class BaseCanvas extends Backdrop { private BaseCanvas() { super(null, null); } }
final class World extends BaseScreen {}
final class Layout extends MenuLayout {}
final class Session extends SaveStore {}
final class GameStorage extends SaveStore {}
final class Sprites extends SpriteCache {}
final class Splash extends Images {}
final class Sound extends FeedbackFx {}
abstract class ResourceLoader extends Backdrop { private ResourceLoader() { super(null, null); } }
final class TextMeasure extends MenuRenderer {}
final class Gauge extends Actor2 {}
final class AudioPlayer extends FeedbackFx {}
final class SpriteStore extends SpriteCache {}
final class Sorter extends StringUtil {}
final class Values extends OptionsMenu {}
final class LevelGuide extends OptionsMenu {}
final class TableView extends ItemMenu {}
final class InfoPanel extends ItemGrid { private InfoPanel() { super(0, 0, 0); } }
final class ShopScreen extends TeamMenu {}
final class Config extends BuildConfig {}
final class Store extends Holder {}
final class PlayerList extends Holder {}
final class Entity extends BaseScreen {}
final class Player extends Battle {}
final class Unit extends BaseScreen {}
final class Bag extends ItemGrid { private Bag() { super(0, 0, 0); } }
final class NetStats extends StatsReport {}
final class SpriteLoader extends SpriteCache {}
final class Screen extends ChatManager {}
final class Metrics extends LoginScreen {}
final class Recorder extends SaveStore {}
final class Effect extends EffectRenderer { private Effect() { super(0); } }
final class Member extends Actor2 {}
final class Chat extends StringUtil {}
final class TextInput extends ChatManager {}
final class Scene extends Game { private Scene() { super(null, null); } }
final class Quest extends Character {}
