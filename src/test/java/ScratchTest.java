import org.junit.Test;

public class ScratchTest {
    @Test
    public void enemy() throws Exception {
        GameScreen game = Play.play(0);
        Actor player = (Actor) Play.field(game, "player");
        WorldMap world = (WorldMap) Play.field(game, "world");
        Play.frames(10);
        player.setPos(800 << 8, 304 << 8);
        Actor e = world.groups[1][0];
        for (int i = 0; i < 120; i++) {
            Play.frames(1);
            System.out.println(i + " enemy k" + e.kind + " s" + e.state + " x" + e.x + " y" + e.y + " f" + e.facing + " on" + e.onScreen + " | player s" + player.state + " x" + player.x + " y" + player.y + " move " + game.moveState + " charge " + Play.field(game, "chargeTicks") + " gstate " + Play.field(game, "state"));
        }
    }
}
