package app.buffer;

import java.util.ArrayList;

/**
 * Parallel lists indexed by record: position i of every list belongs to keys[i]. putRecord and
 * putExtendedRecord each add one entry to all thirteen lists. Calling a single addX on its own
 * shifts that list out of line with the others.
 */
public class SpectrumData {
    public ArrayList<Integer> keys;
    public ArrayList<Integer> mvpLocations;
    public ArrayList<Integer> texMatrixLocations;
    public ArrayList<Integer> positionLocations;
    public ArrayList<Integer> texCoordLocations;
    public ArrayList<Integer> logBlockIndices;
    public ArrayList<Integer> logBlockBindings;
    public ArrayList<Integer> lutBlockIndices;
    public ArrayList<Integer> lutBlockBindings;
    public ArrayList<Integer> floatBlockIndices;
    public ArrayList<Integer> floatBlockBindings;
    public ArrayList<Integer> intBlockIndices;
    public ArrayList<Integer> intBlockBindings;

    public SpectrumData() {
        keys = new ArrayList<>();
        mvpLocations = new ArrayList<>();
        texMatrixLocations = new ArrayList<>();
        positionLocations = new ArrayList<>();
        texCoordLocations = new ArrayList<>();
        logBlockIndices = new ArrayList<>();
        logBlockBindings = new ArrayList<>();
        lutBlockIndices = new ArrayList<>();
        lutBlockBindings = new ArrayList<>();
        floatBlockIndices = new ArrayList<>();
        floatBlockBindings = new ArrayList<>();
        intBlockIndices = new ArrayList<>();
        intBlockBindings = new ArrayList<>();
    }

    /**
     * Returns (if exists) the float block index of the program key.
     *
     * @param key the program id.
     * @return the float block index.
     */
    public int getFloatBlockIndex(int key) {
        // A null entry throws NullPointerException when unboxed to int.
        return floatBlockIndices.get(indexOfKey(key));
    }

    public final void addFloatBlockBinding(Integer binding) {
        floatBlockBindings.add(binding);
    }

    public void putRecord(Integer key, Integer mvpLocation, Integer texMatrixLocation, Integer positionLocation,
                          Integer texCoordLocation, Integer lutBlockIndex, Integer lutBlockBinding) {
        // Columns without a value get -1 so every list still grows by exactly one.
        Integer undefined = -1;
        addKey(key);
        addMvpLocation(mvpLocation);
        addTexMatrixLocation(texMatrixLocation);
        addPositionLocation(positionLocation);
        addTexCoordLocation(texCoordLocation);
        addLogBlockIndex(undefined);
        addLogBlockBinding(undefined);
        addFloatBlockIndex(undefined);
        addFloatBlockBinding(undefined);
        addIntBlockIndex(undefined);
        addIntBlockBinding(undefined);
        addLutBlockIndex(lutBlockIndex);
        addLutBlockBinding(lutBlockBinding);
    }

    /**
     * Counterpart of putRecord: fills the log, float and int block indices and bindings, and stores
     * -1 for the LUT block index and binding.
     */
    public void putExtendedRecord(Integer key, Integer mvpLocation, Integer texMatrixLocation, Integer positionLocation,
                                  Integer texCoordLocation, Integer logBlockIndex, Integer logBlockBinding,
                                  Integer floatBlockIndex, Integer floatBlockBinding, Integer intBlockIndex,
                                  Integer intBlockBinding) {
        Integer undefined = -1;
        addKey(key);
        addMvpLocation(mvpLocation);
        addTexMatrixLocation(texMatrixLocation);
        addPositionLocation(positionLocation);
        addTexCoordLocation(texCoordLocation);
        addLogBlockIndex(logBlockIndex);
        addLogBlockBinding(logBlockBinding);
        addFloatBlockIndex(floatBlockIndex);
        addFloatBlockBinding(floatBlockBinding);
        addIntBlockIndex(intBlockIndex);
        addIntBlockBinding(intBlockBinding);
        addLutBlockIndex(undefined);
        addLutBlockBinding(undefined);
    }

    /**
     * Returns (if exists) the int block index of the program key.
     *
     * @param key the program id.
     * @return the int block index.
     */
    public int getIntBlockIndex(int key) {
        return intBlockIndices.get(indexOfKey(key));
    }

    public final void addFloatBlockIndex(Integer index) {
        floatBlockIndices.add(index);
    }

    /**
     * Returns (if exists) the log block index of the program key.
     *
     * @param key the program id.
     * @return the log block index.
     */
    public int getLogBlockIndex(int key) {
        return logBlockIndices.get(indexOfKey(key));
    }

    public final void addIntBlockBinding(Integer binding) {
        intBlockBindings.add(binding);
    }

    /**
     * Returns (if exists) the LUT block index of the program key.
     *
     * @param key the program id.
     * @return the LUT block index.
     */
    public int getLutBlockIndex(int key) {
        return lutBlockIndices.get(indexOfKey(key));
    }

    public final void addIntBlockIndex(Integer index) {
        intBlockIndices.add(index);
    }

    /**
     * Returns (if exists) the MVP matrix location of the program key.
     *
     * @param key the program id.
     * @return the MVP matrix location.
     */
    public int getMvpLocation(int key) {
        return mvpLocations.get(indexOfKey(key));
    }

    public final void addLogBlockBinding(Integer binding) {
        logBlockBindings.add(binding);
    }

    /**
     * Returns (if exists) the position location of the program key.
     *
     * @param key the program id.
     * @return the position location.
     */
    public int getPositionLocation(int key) {
        return positionLocations.get(indexOfKey(key));
    }

    public final void addLogBlockIndex(Integer index) {
        logBlockIndices.add(index);
    }

    /**
     * Compares by value after boxing and returns the first match, so a later record with a
     * repeated key is never found. An unknown key yields -1, which makes every getter throw
     * IndexOutOfBoundsException.
     */
    public final int indexOfKey(int key) {
        return keys.indexOf(key);
    }

    public final void addLutBlockBinding(Integer binding) {
        lutBlockBindings.add(binding);
    }

    /**
     * Returns (if exists) the texture matrix location of the program key.
     *
     * @param key the program id.
     * @return the texture matrix location.
     */
    public int getTexMatrixLocation(int key) {
        return texMatrixLocations.get(indexOfKey(key));
    }

    public final void addLutBlockIndex(Integer index) {
        lutBlockIndices.add(index);
    }

    /**
     * Returns (if exists) the texture coordinate location of the program key.
     *
     * @param key the program id.
     * @return the texture coordinate location.
     */
    public int getTexCoordLocation(int key) {
        return texCoordLocations.get(indexOfKey(key));
    }

    public final void addMvpLocation(Integer location) {
        mvpLocations.add(location);
    }

    public final void addPositionLocation(Integer location) {
        positionLocations.add(location);
    }

    public final void addKey(Integer key) {
        keys.add(key);
    }

    public final void addTexMatrixLocation(Integer location) {
        texMatrixLocations.add(location);
    }

    public final void addTexCoordLocation(Integer location) {
        texCoordLocations.add(location);
    }
}
