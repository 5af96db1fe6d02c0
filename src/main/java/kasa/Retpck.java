/*
 * Holds a returned-package barcode with its glass and PET+CAN amounts and rejects invalid amounts
 * when it is constructed.
 */
package kasa;

import kasa.library.Nat;

public class Retpck {
    public final String barcode;
    public final int amountGlass100;
    public final int amountPetCan100;
    
    /**
     * Both amounts must be zero or more and at least one of them positive: (0, 15) is accepted,
     * while (0, 0) and (-1, 15) throw.
     */
    public Retpck(String barcode, int amountGlass100, int amountPetCan100) throws Exception {
        if (amountGlass100 < 0) {
            throw new Exception(Nat.x("Čiarový kód vráteného obalu %1 má chybnú sumu skla", barcode));
        }
        if (amountPetCan100 < 0) {
            throw new Exception(Nat.x("Čiarový kód vráteného obalu %1 má chybnú sumu PET+CAN", barcode));
        }
        if (amountGlass100 == 0 && amountPetCan100 == 0) {
            throw new Exception(Nat.x("Čiarový kód vráteného obalu %1 neobsahuje sumu skla ani PET+CAN", barcode));
        }
        this.barcode = barcode;
        this.amountGlass100 = amountGlass100;
        this.amountPetCan100 = amountPetCan100;
    }
}
