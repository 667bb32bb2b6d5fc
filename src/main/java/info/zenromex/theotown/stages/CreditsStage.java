/*
 * Builds the credits screen each time the stage is entered. A Page supplies the title frame and
 * the controls, and a Credits panel receives an ordered run of topic headings, each followed by
 * the contributor entries listed under it. buildCharacter wraps an icon, a name and an optional
 * link into a Credits.Character whose click opens the link through OSUtil. The back button and the
 * homepage button are taken from the page and moved into the stage's gui before the page is freed.
 * The back button and a click on the page background both leave by popping the game stack.
 */
package info.zenromex.theotown.stages;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.ui.Credits;
import info.zenromex.theotown.ui.GoldButton;
import info.zenromex.theotown.ui.Page;
import info.zenromex.theotown.util.OSUtil;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Button;

public class CreditsStage extends BaseStage{
	/**
	 * Opened both by a click on the first topic heading and by the homepage button.
	 */
	private static String HOMEPAGE_THEOTOWN = "https://game.example/";

	public CreditsStage(Stapel2DGameContext context){
		super(context);
	}

	@Override
	public void prepare(){
		super.prepare();
	}

	@Override
	public void enter(){
		super.enter();

		// Built inside enter rather than prepare, so the whole credits page is created anew on
		// every entry.
		Page page = new Page(context, context.translate(1100), Resources.FRAME_PEOPLE + 11, gui);
		// A click outside the content closes the screen exactly like the back button.
		page.setOnBackgroundClick(new Runnable() {
			@Override
			public void run() {
				getGameStack().pop();
			}
		});

		// Build base credits
		Credits creditPanel = new Credits(-1 - gui.getPaddingLeft(), -1 - gui.getPaddingTop(), gui.getWidth() + 2 , gui.getHeight() + 2, gui, context);
		// The panel built above starts at minus padding minus one and is two units larger than the
		// gui. For example, with a left padding of 5 its x is -6, so it overhangs the padded area
		// by one unit on each side.
		creditPanel.setPadding(10, 0, 10, 0);

		// Entries shown under several topics are built once and kept in final locals. charLobby is
		// added three times and charTheo twice, each time as the same object.
		final Credits.Character charZenromex = buildCharacter(Resources.LOGO_ZENROMEX, "Example Studio", "http://www.studio.example/");

		final Credits.Character charLobby = buildCharacter(Resources.LOGO_LOBBY, "Pixel Artist", "https://forum.example/memberlist.php?mode=viewprofile&u=101");

		final Credits.Character charTheo = buildCharacter(Resources.LOGO_THEO, "Lead Developer", "https://forum.example/memberlist.php?mode=viewprofile&u=102");

		// An empty url makes buildCharacter attach a null click action, so this entry opens
		// nothing.
		final Credits.Character charPhoenix = buildCharacter(Resources.LOGO_PHOENIX, "Sprite Artist", "");

		final Credits.Character charLucas = buildCharacter(Resources.LOGO_LUCAS, "Example Composer", "https://video.example/user/ExampleComposer");

		final Credits.Character charStapel2D = buildCharacter(Resources.LOGO_STAPEL2D, "stapel2D", "");

		final Credits.Character charBensound = buildCharacter(-1, "Royalty Free Music from Bensound", "http://www.bensound.com");

		// Build credits
		creditPanel.addTopic(Resources.FRAME_LOGO_THEOTOWN, "TheoTown "+TheoTown.VERSION_NAME+" is a product of", new Runnable() {
			public void run() {
				openUrl(HOMEPAGE_THEOTOWN);
			}
		});
		creditPanel.addCharacter(charZenromex);
		// The call order defines the screen order: each addCharacter follows the heading of the
		// most recent addTopic.
		creditPanel.addTopic(-1, context.translate(133), null);
		creditPanel.addCharacter(charLobby);
		creditPanel.addCharacter(charTheo);
		creditPanel.addTopic(-1, context.translate(304), null);
		creditPanel.addCharacter(charLobby);
		creditPanel.addTopic(-1, context.translate(599), null);
		creditPanel.addCharacter(charTheo);
		creditPanel.addCharacter(charLobby);
		creditPanel.addCharacter(charPhoenix);


		// Contributors added inline are used once, so no local variable is kept for them.
		creditPanel.addCharacter(buildCharacter(0, "Builder One", "https://forum.example/memberlist.php?mode=viewprofile&u=103"));

		creditPanel.addCharacter(buildCharacter(0, "Builder Two", "https://forum.example/memberlist.php?mode=viewprofile&u=104"));

		creditPanel.addCharacter(buildCharacter(0, "Builder Three", "https://forum.example/memberlist.php?mode=viewprofile&u=105"));

		creditPanel.addCharacter(buildCharacter(0, "Builder Four", "https://forum.example/memberlist.php?mode=viewprofile&u=106"));

		creditPanel.addCharacter(buildCharacter(0, "Builder Five", "https://forum.example/memberlist.php?mode=viewprofile&u=107"));

		creditPanel.addCharacter(buildCharacter(0, "Builder Six", "https://forum.example/memberlist.php?mode=viewprofile&u=108"));

		creditPanel.addCharacter(buildCharacter(0, "Builder Seven", "https://forum.example/memberlist.php?mode=viewprofile&u=109"));

		creditPanel.addCharacter(buildCharacter(Resources.LOGO_SGG, "Builder Eight", "https://forum.example/memberlist.php?mode=viewprofile&u=110"));

		creditPanel.addTopic(-1, context.translate(774), null);
		creditPanel.addCharacter(charLucas);
		creditPanel.addCharacter(charBensound);

		creditPanel.addTopic(-1, context.translate(503), null);
		creditPanel.addCharacter(buildCharacter(Resources.LOGO_MAXIME, "Translator One [French]", "https://translator-one.example/"));
		creditPanel.addCharacter(buildCharacter(Resources.LOGO_BLAZE, "Translator Two [Polish]", ""));
		creditPanel.addCharacter(buildCharacter(Resources.LOGO_AZULA, "Translator Three [Chinese]", ""));
		creditPanel.addCharacter(buildCharacter(Resources.LOGO_HERNAN, "Translator Four [Spanish]", ""));
		creditPanel.addCharacter(buildCharacter(0, "Translator Five [Italian]", ""));
		creditPanel.addCharacter(buildCharacter(0, "Translator Six [Korean]", ""));
		creditPanel.addCharacter(buildCharacter(0, "Translator Seven [Czech]", ""));
		creditPanel.addCharacter(buildCharacter(0, "Translator Eight [Portuguese]", ""));
		creditPanel.addCharacter(buildCharacter(Resources.LOGO_HAKANUCKUS, "Translator Nine [Turkish]", ""));
		creditPanel.addCharacter(buildCharacter(Resources.LOGO_DANIIL, "Translator Ten [Russian]", ""));
		creditPanel.addCharacter(buildCharacter(0, "Translator Eleven [Malaysian]", ""));
		creditPanel.addCharacter(buildCharacter(Resources.LOGO_RONNIE, "Translator Twelve [Ukrainian]", ""));
		creditPanel.addCharacter(buildCharacter(Resources.LOGO_Bearbear65, "Helper Alpha [Japanese]", ""));
		creditPanel.addCharacter(buildCharacter(Resources.LOGO_DUSKO, "Translator Thirteen [Serbian]", ""));
		creditPanel.addCharacter(buildCharacter(Resources.LOGO_KHADAFI, "Translator Fourteen [Indonesian]", ""));
		creditPanel.addCharacter(buildCharacter(0, "Translator Fifteen [Turkish]", ""));
		creditPanel.addCharacter(buildCharacter(0, "Translator Sixteen [Dutch]", ""));
		creditPanel.addCharacter(buildCharacter(Resources.LOGO_REMAINSSTAY, "Helper Beta [Dutch]", ""));
		creditPanel.addCharacter(buildCharacter(0, "Translator Seventeen [Chinese]", ""));
		creditPanel.addCharacter(buildCharacter(0, "Translator Eighteen [Chinese]", ""));
		creditPanel.addCharacter(buildCharacter(0, "Translator Nineteen [Korean]", ""));
		creditPanel.addCharacter(buildCharacter(0, "Translator Twenty [Polish]", ""));
		creditPanel.addCharacter(buildCharacter(Resources.LOGO_RENO, "Translator Twenty-One [Portuguese]", ""));

		creditPanel.addTopic(-1, context.translate(572), null);
		creditPanel.addCharacter(charStapel2D);


		creditPanel.addTopic(-1, context.translate(2070), null);
		creditPanel.addCharacter(buildCharacter(Resources.LOGO_AB, "Helper Gamma", ""));
		creditPanel.addCharacter(buildCharacter(Resources.LOGO_JA, "Helper Delta", ""));
		creditPanel.addCharacter(buildCharacter(Resources.LOGO_Bearbear65, "Helper Alpha", ""));
		creditPanel.addCharacter(buildCharacter(Resources.LOGO_REMAINSSTAY, "Helper Beta", ""));
		creditPanel.addCharacter(buildCharacter(0, "Helper Epsilon", ""));
		creditPanel.addCharacter(buildCharacter(0, "Helper Zeta", ""));
		creditPanel.addCharacter(buildCharacter(0, "Helper Eta", ""));
		creditPanel.addCharacter(buildCharacter(0, "Helper Theta", ""));
		creditPanel.addCharacter(buildCharacter(0, "Helper Iota", ""));
		creditPanel.addCharacter(buildCharacter(0, "Helper Kappa", ""));
		// This name was already added under an earlier topic with a link; here it gets an empty
		// url, so this entry has no click action.
		creditPanel.addCharacter(buildCharacter(0, "Builder Six", ""));
		creditPanel.addCharacter(buildCharacter(Resources.LOGO_WADERS, "Helper Lambda", ""));

		// Add to page

		creditPanel.addCharacter(buildCharacter(Resources.ICON_CITY, context.translate(1170), "https://www.game.example"));

		// The page creates the back button; it is then repositioned and added straight to gui.
		final Button cmdBack = page.addButton(Resources.ICON_BACKWARD, context.translate(88), true, false, new Runnable() {
			public void run() {
				getGameStack().pop();
			}
		});
		// Subtracting the gui padding turns the page's absolute position into one inside gui. For
		// example, absolute x 20 with left padding 5 gives x 15.
		cmdBack.setPosition(cmdBack.getAbsoluteX() - gui.getPaddingLeft(), cmdBack.getAbsoluteY() - gui.getPaddingTop());
		gui.addChild(cmdBack);

		final GoldButton cmdHomepage = page.addButton(Resources.ICON_CITY, context.translate(411), false, true, new Runnable() {
			public void run() {
				openUrl(HOMEPAGE_THEOTOWN);
			}
		});
		cmdHomepage.setGolden(true);
		// Same conversion as for the back button, so both buttons keep the places the page layout
		// gave them.
		cmdHomepage.setPosition(cmdHomepage.getAbsoluteX() - gui.getPaddingLeft(), cmdHomepage.getAbsoluteY() - gui.getPaddingTop());
		gui.addChild(cmdHomepage);

		// Called last, after both buttons have read their absolute positions from the page layout
		// and been added to gui.
		page.free();
	}

	@Override
	public void leave(){
		super.leave();
	}

	@Override
	public void drop(){
		super.drop();
	}

	@Override
	public void onUpdate(){
		// Nothing is drawn here but the background.
		drawBackground();
	}

	@Override
	public String toString(){
		return "CreditsStage";
	}

	/**
	 * A null or empty url gives a null action; any other url gets a Runnable that captures it and
	 * calls openUrl. The returned Character hands back the captured icon, name and action
	 * unchanged, and onClick returns the same Runnable instance on every call.
	 */
	private Credits.Character buildCharacter(final int icon, final String name, final String url){
		final Runnable action;
		if(url != null && url.length() > 0)
			action = new Runnable() {
				public void run() {
					openUrl(url);
				}
			};
		else
			action = null;
		return new Credits.Character() {

			@Override
			public String getName() {
				return name;
			}

			@Override
			public int getIcon() {
				return icon;
			}

			@Override
			public Runnable onClick() {
				return action;
			}
		};
	}

	/**
	 * Every link on this screen, including the homepage, goes through this one call to
	 * OSUtil.openUrl.
	 */
	private void openUrl(String url){
		OSUtil.openUrl(url);
	}

}
