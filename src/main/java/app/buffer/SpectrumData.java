package app.buffer;

import java.util.ArrayList;

/**
 * Parallel lists indexed by record: position i of every list belongs to keys[i]. putRecord and
 * putExtendedRecord each add one entry to all thirteen lists. Calling a single addX on its own
 * shifts that list out of line with the others.
 */
public class SpectrumData {
    public ArrayList<Integer> keys;
    public ArrayList<Integer> xs;
    public ArrayList<Integer> ys;
    public ArrayList<Integer> zs;
    public ArrayList<Integer> ws;
    public ArrayList<Integer> vs;
    public ArrayList<Integer> us;
    public ArrayList<Integer> ts;
    public ArrayList<Integer> rs;
    public ArrayList<Integer> qs;
    public ArrayList<Integer> ps;
    public ArrayList<Integer> os;
    public ArrayList<Integer> ns;

    public SpectrumData() {
        keys = new ArrayList<>();
        xs = new ArrayList<>();
        ys = new ArrayList<>();
        zs = new ArrayList<>();
        ws = new ArrayList<>();
        vs = new ArrayList<>();
        us = new ArrayList<>();
        ts = new ArrayList<>();
        rs = new ArrayList<>();
        qs = new ArrayList<>();
        ps = new ArrayList<>();
        os = new ArrayList<>();
        ns = new ArrayList<>();
    }

    /**
     * Returns (if exists) value of QS data entry by key.
     *
     * @param key the key of QS data entry.
     * @return value of QS data entry.
     */
    public int getQs(int key) {
        // A null entry throws NullPointerException when unboxed to int.
        return qs.get(indexOfKey(key));
    }

    public final void addPs(Integer p) {
        ps.add(p);
    }

    public void putRecord(Integer key, Integer xs, Integer ys, Integer zs, Integer ws, Integer ts, Integer rs) {
        // Columns without a value get -1 so every list still grows by exactly one.
        Integer undefined = -1;
        addKeys(key);
        addXs(xs);
        addYs(ys);
        addZs(zs);
        addWs(ws);
        addVs(undefined);
        addUs(undefined);
        addQs(undefined);
        addPs(undefined);
        addOs(undefined);
        addNs(undefined);
        addTs(ts);
        addRs(rs);
    }

    /**
     * Counterpart of putRecord: fills vs, us, qs, ps, os and ns, and stores -1 for ts and rs.
     */
    public void putExtendedRecord(Integer key, Integer xs, Integer ys, Integer zs, Integer ws, Integer vs,
                                  Integer us, Integer qs, Integer ps, Integer os, Integer ns) {
        Integer undefined = -1;
        addKeys(key);
        addXs(xs);
        addYs(ys);
        addZs(zs);
        addWs(ws);
        addVs(vs);
        addUs(us);
        addQs(qs);
        addPs(ps);
        addOs(os);
        addNs(ns);
        addTs(undefined);
        addRs(undefined);
    }

    /**
     * Returns (if exists) value of OS data entry by key.
     *
     * @param key the key of OS data entry.
     * @return value of OS data entry.
     */
    public int getOs(int key) {
        return os.get(indexOfKey(key));
    }

    public final void addQs(Integer q) {
        qs.add(q);
    }

    /**
     * Returns (if exists) value of VS data entry by key.
     *
     * @param key the key of VS data entry.
     * @return value of VS data entry.
     */
    public int getVs(int key) {
        return vs.get(indexOfKey(key));
    }

    public final void addNs(Integer n) {
        ns.add(n);
    }

    /**
     * Returns (if exists) value of TS data entry by key.
     *
     * @param key the key of TS data entry.
     * @return value of TS data entry.
     */
    public int getTs(int key) {
        return ts.get(indexOfKey(key));
    }

    public final void addOs(Integer o) {
        os.add(o);
    }

    /**
     * Returns (if exists) value of XS data entry by key.
     *
     * @param key the key of XS data entry.
     * @return value of XS data entry.
     */
    public int getXs(int key) {
        return xs.get(indexOfKey(key));
    }

    public final void addUs(Integer u) {
        us.add(u);
    }

    /**
     * Returns (if exists) value of ZS data entry by key.
     *
     * @param key the key of ZS data entry.
     * @return value of ZS data entry.
     */
    public int getZs(int key) {
        return zs.get(indexOfKey(key));
    }

    public final void addVs(Integer v) {
        vs.add(v);
    }

    /**
     * Compares by value after boxing and returns the first match, so a later record with a
     * repeated key is never found. An unknown key yields -1, which makes every getter throw
     * IndexOutOfBoundsException.
     */
    public final int indexOfKey(int myKey) {
        return keys.indexOf(myKey);
    }

    public final void addRs(Integer r) {
        rs.add(r);
    }

    /**
     * Returns (if exists) value of YS data entry by key.
     *
     * @param key the key of YS data entry.
     * @return value of YS data entry.
     */
    public int getYs(int key) {
        return ys.get(indexOfKey(key));
    }

    public final void addTs(Integer t) {
        ts.add(t);
    }

    /**
     * Returns (if exists) value of WS data entry by key.
     *
     * @param key the key of WS data entry.
     * @return value of WS data entry.
     */
    public int getWs(int key) {
        return ws.get(indexOfKey(key));
    }

    public final void addXs(Integer x) {
        xs.add(x);
    }

    public final void addZs(Integer z) {
        zs.add(z);
    }

    public final void addKeys(Integer key) {
        keys.add(key);
    }

    public final void addYs(Integer y) {
        ys.add(y);
    }

    public final void addWs(Integer w) {
        ws.add(w);
    }
}
