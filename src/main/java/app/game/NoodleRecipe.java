package app.game;

/**
 * Recipe card record (BootForm file 39, GameManager.noodleRecipes, read by Soup.getCard). It is
 * the same record as SoupRecipe, under the name its callers use.
 */
public class NoodleRecipe extends SoupRecipe {
}
