package kasa;

/**
 * Nastavenie medzisúčtu dokladu.
 */
public class VoucherSubtotal
{
}
