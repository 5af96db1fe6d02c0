package kasa.library;

import java.sql.SQLException;

/**
 * Chyba SQL prikazu: povodna SQLException a prikaz, ktory ju vyvolal.
 */
public class TngSqlException extends TngException
{
    private final SQLException sqlException;

    public TngSqlException(SQLException e, String sql)
    {
        super(Nat.x("Chyba databázy: %1", e.getMessage()), sql == null ? null : Nat.nox("SQL: %1", sql), e);
        this.sqlException = e;
    }

    /** Porusenie jedinecneho kluca (Oracle ORA-00001, H2 23505). */
    public boolean isUniqueViolation()
    {
        return sqlException.getErrorCode() == 1 || sqlException.getErrorCode() == 23505 || "23505".equals(sqlException.getSQLState());
    }

    /** Kratky text chyby: kod a prva riadka spravy, bez SQL prikazu. */
    public String getShortText()
    {
        String m = sqlException.getMessage() == null ? "" : sqlException.getMessage().trim();
        int i = m.indexOf('\n');
        if (i > 0)
            m = m.substring(0, i);
        if (m.length() > 500)
            m = m.substring(0, 500);
        return sqlException.getErrorCode() + ": " + m;
    }
}
