package app.game;

/**
 * Balloon tip record (BootForm file 42, GameManager.notices). It is the same record as
 * TipRenderer, whose drawers look the tips up in that array.
 */
public class Notice extends TipRenderer {
}
