/*
 * Turns payments flagged to act as discounts into extra discounts on a voucher, and undoes that.
 * calcLimitForZlava caps how much a discount-payment may cover. convertPlatbyToZlavy spreads each
 * flagged payment over one shared VAT recap and adds VoucherExtraZlava entries per rate. It then
 * zeroes the payment's amount through resetSuma and recalculates the voucher sum.
 * undoConvertedPlatbyToZlavy removes the Talos and COOP extra discounts, recalculates, and brings
 * the zeroed payment amounts back through unresetSuma.
 */
package kasa;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kasa.device.FiskalVat;
import kasa.library.Nat;
import kasa.library.TngUtilities;

public final class VoucherPlatbyUtils
{
    private static final String TALOS_AKCIA = "TALOS";
    private static final String COOP_AKCIA = "COOP";

    // // // // // // // // // //

    public static BigDecimal calcLimitForZlava(BigDecimal sumaDoklad, List<VoucherPlatba> platby, VoucherPlatba platbaSkip)
    {
        //Doklad je v plusove cislo
        if (sumaDoklad.signum() < 1)
        {
            // A zero or negative document total allows no discount at all.
            return KasaUtilities.SUMA_ZERO;
        }

        //Zbierame co je zaplatene vernostnymi kartami (a podobne)
        BigDecimal zaplateneAsZlava = KasaUtilities.SUMA_ZERO;
        for (VoucherPlatba vp : platby)
        {
            //Operujeme nad ostanymi, nie nad tou co prave zadavame
            if (vp == platbaSkip)
            {
                // Compared by reference, so the payment being entered is never counted against its
                // own limit.
                continue;
            }

            //Platba pracuje ako zlava, nie ako platba
            if (vp.asZlava())
            {
                zaplateneAsZlava = zaplateneAsZlava.add(vp.suma);
            }
        }

        //Minimalny doplatok, ktory nemoze byt pokryty zlavou
        BigDecimal minDoplatok = KasaShare.config.minDoplatokTalosZlava;
        // A missing or non-positive configured minimum top-up counts as zero.
        if (minDoplatok == null || minDoplatok.signum() < 1)
        {
            minDoplatok = KasaUtilities.SUMA_ZERO;
        }

        // Example: document 20.00, minimum top-up 1.00, other discount-payments 5.00 gives 20.00 -
        // 1.00 - 5.00 = 14.00. If the result is zero or below, zero is returned.
        BigDecimal limit = sumaDoklad.subtract(minDoplatok).subtract(zaplateneAsZlava);
        if (limit.signum() < 1)
        {
            return KasaUtilities.SUMA_ZERO;
        }

        return limit;
    }

    // // // // // // // // // //

    public static BigDecimal calcItemsForZlavaTalos(Voucher voucher)
    {
        BigDecimal suma = KasaUtilities.SUMA_ZERO;
        for (int i = 0; i < voucher.count(); i++)
        {
            VoucherItem vi = voucher.get(i);
            // Sums the amounts of printable items whose ekasaKtg is not 'A'.
            if (vi.canPrint() && vi.tovar.ekasaKtg != 'A')
            {
                suma = suma.add(vi.suma);
            }
        }
        return suma;
    }

    public static BigDecimal calcItemsForZlavaCoop(Voucher voucher)
    {
        BigDecimal suma = KasaUtilities.SUMA_ZERO;
        for (int i = 0; i < voucher.count(); i++)
        {
            VoucherItem vi = voucher.get(i);

            // Sums printable items whose discount type is a combination discount or 'D'.
            if (vi.canPrint() && (VoucherCena.isZlavaKombinacia(vi.zlavaTyp) || vi.zlavaTyp == 'D'))
            {
                suma = suma.add(vi.suma);
            }
        }
        return suma;
    }

    // // // // // // // // // //

    public static boolean convertPlatbyToZlavy(Voucher voucher) throws Exception
    {
        // Returns false before the country and document-type checks when no payment is flagged as
        // a discount.
        if (hasPlatbaAsZlava(voucher) == false)
        {
            return false;
        }

        if (KasaUtilities.isCzech())
        {
            throw new Exception(Nat.x("Talos zľavu nie je možné použiť pre fiškálne podmienky ČR"));
        }

        if (voucher.typdokladu != 'A')
        {
            throw new Exception(Nat.x("Platbu typu zľava nie je možné použiť v doklade typu %1", Voucher.getDokladTypeName(voucher.typdokladu)));
        }

        // Every flagged payment in the loop below draws from this same list, so each one lowers
        // vat.sdph and later payments see only what is left.
        ArrayList<FiskalVat> rekapVats = voucher.createVatsWithoutFlgDph();

        for (VoucherPlatba vp : voucher.platby)
        {
            if (vp.asZlava())
            {
                convertPlatbaToZlava(voucher, rekapVats, vp);
            }
        }

        //Prepocet sumy dokladu po pridani zliav
        voucher.suma = voucher.calcSuma();

        return true;
    }

    private static void convertPlatbaToZlava(Voucher voucher, ArrayList<FiskalVat> rekapVats, VoucherPlatba vp) throws Exception
    {
        BigDecimal zlava = vp.suma;

        int signum = zlava.signum();
        // A zero payment adds no extra discount and keeps its amount, so undo has nothing to
        // restore.
        if (signum == 0)
        {
            return;
        }

        //Zlavu rozdelujeme postupne do sadzieb DPH od konca rozpisu
        for (int i = rekapVats.size() - 1; i >= 0; i--)
        {
            FiskalVat vat = rekapVats.get(i);

            //Aby sme nemiešali kredit do debetu
            if (vat.sdph.signum() != signum)
            {
                // Skips VAT lines whose sign differs from the remaining discount, so a positive
                // discount is never taken from a negative line.
                continue;
            }

            BigDecimal zostatok = vat.sdph.subtract(zlava);

            //Ak by znamienko ostalo, staci suma zlavy, inak zoberieme celu sumu z vat
            BigDecimal u = (zostatok.signum() == signum) ? zlava : vat.sdph;
            voucher.extraZlavy.add(createExtraZlava(vp, vat.sadzba, u));
            vat.sdph = vat.sdph.subtract(u);

            zlava = zlava.subtract(u);
            signum = zlava.signum();
            //Kvoli novemu vypoctu sumy
            if (signum == 0)
            {
                // Setting the payment to zero stores its amount in sumaOriginal, which unresetSuma
                // later restores.
                vp.resetSuma();
                return;
            }
        }

        // Reached when the matching-sign VAT lines cannot absorb the whole discount. The extra
        // discounts already added for earlier rates stay in the voucher.
        throw new Exception(Nat.x("Platbu %1 v sume %2 nie je možné uplatniť ako zľavu, nedostatočná suma v rozpise DPH dokladu", vp.getName(), TngUtilities.price(vp.suma)));
    }

    /** Vytvori extra zlavu podla druhu platby. */
    private static VoucherExtraZlava createExtraZlava(VoucherPlatba vp, BigDecimal sadzbaDph, BigDecimal sumaZaklad) throws Exception
    {
        // The first matching payment kind decides the discount type and label. Any other kind
        // throws.
        if (vp.platbaDef.isTalosKarta())
        {
            return VoucherExtraZlava.createFromPlatba(VoucherExtraZlava.EXTRA_ZLAVA_TALOS, Nat.x("Vernostná zľava"), TALOS_AKCIA, sadzbaDph, sumaZaklad);
        }
        else if (vp.platbaDef.isCoopKartaZlava())
        {
            return VoucherExtraZlava.createFromPlatba(VoucherExtraZlava.EXTRA_ZLAVA_COOP, Nat.x("Vernostná zľava"), COOP_AKCIA, sadzbaDph, sumaZaklad);
        }
        else if (vp.platbaDef.isCoopKartaPodiel())
        {
            return VoucherExtraZlava.createFromPlatba(VoucherExtraZlava.EXTRA_ZLAVA_COOP, Nat.x("Uplatnenie podielov"), COOP_AKCIA, sadzbaDph, sumaZaklad);
        }
        else if (vp.platbaDef.isCoopBonus())
        {
            // A COOP bonus uses the payment's own print description as its label.
            return VoucherExtraZlava.createFromPlatba(VoucherExtraZlava.EXTRA_ZLAVA_COOP, vp.getDescriptionPrint(), COOP_AKCIA, sadzbaDph, sumaZaklad);
        }
        else
        {
            throw new Exception(Nat.x("Platba %1 v sume %2 nie je možné uplatniť ako zľavu, nepodporovaný druh platby", vp.getName(), TngUtilities.price(vp.suma)));
        }
    }

    // // // // // // // // // //

    private static boolean hasPlatbaAsZlava(Voucher voucher)
    {
        for (VoucherPlatba vp : voucher.platby)
        {
            if (vp.asZlava())
            {
                return true;
            }
        }
        return false;
    }

    // // // // // // // // // //

    public static void undoConvertedPlatbyToZlavy(Voucher voucher)
    {
        removeExtraZlavy(voucher);
        voucher.suma = voucher.calcSuma();

        unresetPlatbyZlava(voucher);
    }

    public static void unresetPlatbyZlava(Voucher voucher)
    {
        for (VoucherPlatba vp : voucher.platby)
        {
            if (vp.asZlava())
            {
                // Restores only payments whose amount is still zero and that have a saved
                // original.
                vp.unresetSuma();
            }
        }
    }

    public static void removeExtraZlavy(Voucher voucher)
    {
        // Walks backwards so that removing an entry by index does not shift the entries still to
        // be checked.
        for (int i = voucher.extraZlavy.size() - 1; i >= 0; i--)
        {
            VoucherExtraZlava z = voucher.extraZlavy.get(i);
            if (z.isTalosZlava() || z.isCoopZlava())
            {
                voucher.extraZlavy.remove(i);
            }
        }
    }

}
