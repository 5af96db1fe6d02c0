/*
 * Stores tree parameters as TN_PRM rows keyed by full path. It can read a whole tree or one value,
 * and write one value or a whole tree. saveWithCommit compares the tree with the stored rows,
 * deletes rows that have vanished, writes only changed values, and then commits or rolls back
 * everything together; the other methods leave the transaction to the caller. Every statement is
 * closed in a finally block.
 */
package kasa.library;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * Ulozenie parametrov v tabulke TN_PRM (XX = cela cesta parametra, HODNOTA = text, XID/XUD = vznik/zmena).
 */
public final class TngPrmSql
{
    private TngPrmSql()
    {
    }

    /** Nacita cely strom (jeho doterajsi obsah sa zmaze). */
    public static void load(TngConnection connection, TngPrmTree tree) throws Exception
    {
        String path = tree.getPath();
        PreparedStatement st = null;
        try
        {
            st = connection.prepareStatement("SELECT xx,hodnota FROM tn_prm WHERE " + Filter.startsWith("xx", path) + " ORDER BY xx");
            ResultSet rs = connection.executeQuery(st);
            // The tree is cleared and refilled under its lock, so other threads never see it
            // half-loaded; the query itself runs before the lock is taken.
            synchronized (tree.lock())
            {
                tree.clear();
                while (rs.next())
                    tree.put(rs.getString(1).substring(path.length()), rs.getString(2));
            }
        }
        finally
        {
            connection.close(st);
        }
    }

    /** Hodnota jedneho parametra podla celej cesty alebo null. */
    public static String load(TngConnection connection, String path) throws Exception
    {
        PreparedStatement st = null;
        try
        {
            st = connection.prepareStatement("SELECT hodnota FROM tn_prm WHERE xx=?");
            st.setString(1, path);
            ResultSet rs = connection.executeQuery(st);
            // Null when no row exists, and also when the stored value is NULL.
            return rs.next() ? rs.getString(1) : null;
        }
        finally
        {
            connection.close(st);
        }
    }

    /** Ulozi jeden parameter (bez commit). */
    public static void save(TngConnection connection, String path, String value) throws Exception
    {
        PreparedStatement st = null;
        try
        {
            st = connection.prepareStatement("UPDATE tn_prm SET hodnota=?,xud=SYSDATE WHERE xx=?");
            st.setString(1, value);
            st.setString(2, path);
            // The update comes first; if no row matched, the parameter is new and is inserted. xud
            // marks a change and xid marks creation.
            if (connection.executeUpdate(st) > 0)
                return;
            // The update statement is closed before the variable is reused, so the finally block
            // closes only the insert.
            connection.close(st);
            st = connection.prepareStatement("INSERT INTO tn_prm(xx,hodnota,xid) VALUES(?,?,SYSDATE)");
            st.setString(1, path);
            st.setString(2, value);
            connection.executeUpdate(st);
        }
        finally
        {
            connection.close(st);
        }
    }

    /**
     * Ulozi strom a potvrdi transakciu: parametre stromu, ktore v nom uz nie su, sa zmazu.
     * @param recursive aj podstromy
     */
    public static void saveWithCommit(TngConnection connection, TngPrmTree tree, boolean recursive) throws Exception
    {
        Map<String, String> values = new TreeMap<>();
        // Collected keys are compared directly with xx values, so they must be full paths.
        tree.collect(values, recursive);
        String path = tree.getPath();
        String where = Filter.startsWith("xx", path);
        if (!recursive)
            where += " AND xx NOT LIKE '" + path.replace("'", "''").replace("_", "\\_").replace("%", "\\%") + "%/%' ESCAPE '\\'";
        PreparedStatement st = null;
        try
        {
            Map<String, String> old = new TreeMap<>();
            st = connection.prepareStatement("SELECT xx,hodnota FROM tn_prm WHERE " + where);
            ResultSet rs = connection.executeQuery(st);
            while (rs.next())
                old.put(rs.getString(1), rs.getString(2));
            connection.close(st);
            // Set to null so the finally block does not close it a second time.
            st = null;
            // Stored rows missing from the tree are deleted.
            for (String key : old.keySet())
                if (!values.containsKey(key))
                    delete(connection, key);
            for (Map.Entry<String, String> e : values.entrySet())
            {
                // Each value passes through emptyToNull before the comparison, so it is compared
                // in the form it will be stored, and unchanged values are skipped.
                String v = TngUtilities.emptyToNull(e.getValue());
                if (!old.containsKey(e.getKey()) || !java.util.Objects.equals(old.get(e.getKey()), v))
                    save(connection, e.getKey(), v);
            }
            connection.commit();
        }
        catch (Throwable e)
        {
            // Any failure, Errors included, undoes the deletes and saves before it is rethrown.
            connection.rollback();
            throw e;
        }
        finally
        {
            connection.close(st);
        }
    }

    private static void delete(TngConnection connection, String path) throws Exception
    {
        PreparedStatement st = null;
        try
        {
            st = connection.prepareStatement("DELETE FROM tn_prm WHERE xx=?");
            st.setString(1, path);
            connection.executeUpdate(st);
        }
        finally
        {
            connection.close(st);
        }
    }
}
