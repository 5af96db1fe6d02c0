package kasa;

/**
 * Nastavenie zobrazenia dokladu na obrazovke predaja.
 */
public class VoucherView
{
}
