package app.buffer;

import android.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The type Size table.
 */
public class SizeTable {

    /**
     * keys and groups are parallel lists, so the group for keys.get(i) is groups.get(i). Lookups
     * use indexOf, so if a key is added twice, only its first group is ever reached.
     */
    public ArrayList<SizeGroup> groups = new ArrayList<>();
    public ArrayList<String> keys = new ArrayList<>();
    /**
     * The Empty sizes.
     */
    public ArrayList<Size> emptySizes = new ArrayList<>();

    /**
     * Clear the size table.
     */
    public void clear() {

        // Each group is emptied before the lists are dropped, so any list handed out earlier by
        // getFirstSizes and the like is emptied too. The shared emptySizes list is not touched.
        for (SizeGroup group: groups) {

            group.clear();
        }
        groups.clear();
        keys.clear();
    }

    /**
     * Add key to the sizes table.
     *
     * @param key   the key
     */

    public void addKey(String key) {

        SizeGroup group = new SizeGroup();
        keys.add(key);
        groups.add(group);

    }

    /**
     * Add a new key holding copies of all sizes of an existing key.
     *
     * @param fromKey the key to copy from
     * @param key     the new key
     */
    public void copyKey(String fromKey, String key) {

        // An unknown source key adds nothing, not even the new key.
        int i = keys.indexOf(fromKey);
        if (i == -1)
            return;

        SizeGroup group = groups.get(i);

        if (group != null) {
            // The new key must exist before the add calls, which silently skip unknown keys. If
            // key is already present, the copies go into its first group and the freshly added
            // group stays empty.
            addKey(key);
            // Each list keeps its order. The same Size objects are added, not new ones.
            for (Size size : group.firstSizes)
                addFirstSize(key, size);
            for (Size size : group.thirdSizes)
                addThirdSize(key, size);
            for (Size size : group.secondSizes)
                addSecondSize(key, size);
            for (Size size : group.fourthSizes)
                addFourthSize(key, size);
        }
    }

    /**
     * Add first sizes.
     *
     * @param key the key
     * @param size the first sizes to add
     */
    public void addFirstSize(String key, Size size) {

        // An unknown key is ignored without error. The same rule holds for the other add methods.
        int i = keys.indexOf(key);
        if (i == -1)
            return;

        SizeGroup group = groups.get(i);

        if (group != null) {
            group.addFirstSize(size);
        }
    }

    /**
     * Add first and third sizes.
     *
     * @param key        the key
     * @param size the first and third sizes to add
     */
    public void addFirstAndThirdSizes(String key, Size size) {

        // The same size goes into both lists. getAllSizes later merges the lists and removes the
        // duplicate.
        addFirstSize(key, size);
        addThirdSize(key, size);
    }

    /**
     * Add first and second sizes.
     *
     * @param key        the key
     * @param size the first and second sizes to add
     */
    public void addFirstAndSecondSizes(String key, Size size) {
        addFirstSize(key, size);
        addSecondSize(key, size);

    }

    /**
     * Add third and fourth sizes.
     *
     * @param key        the key
     * @param size the third and fourth sizes to add
     */
    public void addThirdAndFourthSizes(String key, Size size) {
        addThirdSize(key, size);
        addFourthSize(key, size);

    }

    /**
     * Add all sizes.
     *
     * @param key        the key
     * @param size the size to add
     */
    public void addAllSizes(String key, Size size) {

        // The size goes into all four lists of the key.
        addFirstSize(key, size);
        addThirdSize(key, size);
        addSecondSize(key, size);
        addFourthSize(key, size);
    }


    /**
     * Add second sizes.
     *
     * @param key        the key
     * @param size the second sizes to add
     */
    public void addSecondSize(String key, Size size) {

        int i = keys.indexOf(key);
        if (i == -1)
            return;

        SizeGroup group = groups.get(i);
        if (group != null) {
            group.addSecondSize(size);
        }
    }

    /**
     * Add third sizes.
     *
     * @param key        the key
     * @param size the third sizes to add
     */
    public void addThirdSize(String key, Size size) {

        int i = keys.indexOf(key);
        if (i == -1)
            return;

        SizeGroup group = groups.get(i);
        if (group != null) {
            group.addThirdSize(size);
        }
    }

    /**
     * Add fourth sizes.
     *
     * @param key  the key
     * @param size the fourth sizes to add
     */
    public void addFourthSize(String key, Size size) {

        int i = keys.indexOf(key);
        if (i == -1)
            return;

        SizeGroup group = groups.get(i);
        if (group != null) {
            group.addFourthSize(size);
        }
    }


    /**
     * Gets first sizes.
     *
     * @param key        the key
     * @return the first sizes
     */
    public ArrayList<Size> getFirstSizes(String key) {

        // The live list of the group is returned, so changes made by the caller change the table.
        // An unknown key gets the one shared emptySizes list, so anything added to it shows up for
        // every unknown key.
        int i = keys.indexOf(key);
        if (i == -1)
            return emptySizes;

        SizeGroup group = groups.get(i);

        if (group != null) {
            return group.firstSizes;
        } else {
            return emptySizes;
        }
    }

    /**
     * Gets all sizes.
     *
     * @param key        the key
     * @return the all sizes
     */
    public ArrayList<Size> getAllSizes(String key) {

        int i = keys.indexOf(key);
        if (i == -1)
            return emptySizes;

        SizeGroup group = groups.get(i);
        if (group != null) {
            // Unlike the single-list getters, this returns a new list on every call.
            ArrayList<Size> sizes = new ArrayList<>();
            // The first sizes go in as they are. The other lists add only sizes not yet present,
            // compared by width and height, so a size stored in several lists appears once.
            for (Size size : group.firstSizes)
                sizes.add(size);
            for (Size size : group.thirdSizes)
                if (!sizes.contains(size))
                    sizes.add(size);
            for (Size size : group.secondSizes)
                if (!sizes.contains(size))
                    sizes.add(size);
            for (Size size : group.fourthSizes)
                if (!sizes.contains(size))
                    sizes.add(size);

            Collections.sort(sizes, new Comparator<Size>() {
                public int compare(Size s1, Size s2) {
                    // The sort key is height * width + height. For example, 1920x1080 gives 1080 *
                    // 1920 + 1080 = 2074680, and 1280x720 gives 922320, so the larger size sorts
                    // after the smaller one.
                    return Integer.compare(s1.getHeight() * s1.getWidth() + s1.getHeight(), s2.getHeight() * s2.getWidth() + s2.getHeight());

                }
            });

            return sizes;
        } else {
            return emptySizes;
        }
    }


    /**
     * Gets second sizes.
     *
     * @param key        the key
     * @return the second sizes
     */
    public ArrayList<Size> getSecondSizes(String key) {

        int i = keys.indexOf(key);
        if (i == -1)
            return emptySizes;

        SizeGroup group = groups.get(i);

        if (group != null) {
            return group.secondSizes;
        } else {
            return emptySizes;
        }
    }

    /**
     * Gets third sizes.
     *
     * @param key        the key
     * @return the third sizes
     */
    public ArrayList<Size> getThirdSizes(String key) {

        int i = keys.indexOf(key);
        if (i == -1)
            return emptySizes;

        SizeGroup group = groups.get(i);

        if (group != null) {
            return group.thirdSizes;
        } else {
            return emptySizes;
        }
    }

    /**
     * Gets fourth sizes.
     *
     * @param key        the key
     * @return the fourth sizes
     */
    public ArrayList<Size> getFourthSizes(String key) {

        int i = keys.indexOf(key);
        if (i == -1)
            return emptySizes;

        SizeGroup group = groups.get(i);

        if (group != null) {
            return group.fourthSizes;
        } else {
            return emptySizes;
        }
    }


    /**
     * The type Size group.
     */
    public class SizeGroup {

        /**
         * The first sizes.
         */
        public ArrayList<Size> firstSizes;
        /**
         * The second sizes.
         */
        public ArrayList<Size> secondSizes;
        /**
         * The third sizes.
         */
        public ArrayList<Size> thirdSizes;
        /**
         * The fourth sizes.
         */
        public ArrayList<Size> fourthSizes;

        public void clear () {
            firstSizes.clear();
            secondSizes.clear();
            thirdSizes.clear();
            fourthSizes.clear();
        }

        /**
         * Instantiates a new Size group.
         */
        public SizeGroup() {
            firstSizes = new ArrayList<>();
            secondSizes = new ArrayList<>();
            thirdSizes = new ArrayList<>();
            fourthSizes = new ArrayList<>();
        }

        /**
         * Add third size.
         *
         * @param size the size to add
         */
        public void addThirdSize(Size size) {
            thirdSizes.add(size);
        }

        /**
         * Add first size.
         *
         * @param size the size to add
         */
        public void addFirstSize(Size size) {
            firstSizes.add(size);
        }

        /**
         * Add fourth size.
         *
         * @param size the size to add
         */
        public void addFourthSize(Size size) {
            fourthSizes.add(size);
        }

        /**
         * Add second size.
         *
         * @param size the size to add
         */
        public void addSecondSize(Size size) {
            secondSizes.add(size);
        }
    }

}
