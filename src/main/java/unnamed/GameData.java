package unnamed;

/**
 * Version and the role tables of the five professions, in the order of the skill-tree pages
 * L, Z, C, M, F.
 */
public final class GameData {

    /**
     * The dot sits in versionMajor, so versionMajor + versionMinor reads "1.0".
     */
    public static final String versionMajor = "1.";
    public static final String versionMinor = "0";
    // Per profession: strength, agility, intellect, name, description, weapon,
    // the avatar palette (TextRenderer.loadPalette) and the record name removed on deletion.
    public static String[][] createTable = {
        {"6", "8", "4", "Лучник", ": бьёт издалека", ", лук", "0,c40,e94,fdb,a62,531,0a4,070,fff,000,888,c00,00c,ff0,0cc,f0f", "roleL"},
        {"9", "5", "3", "Воин", ": ближний бой", ", меч", "0,c40,e94,fdb,a62,531,a00,600,fff,000,888,c00,00c,ff0,0cc,f0f", "roleZ"},
        {"5", "9", "4", "Убийца", ": быстрые удары", ", кинжал", "0,c40,e94,fdb,a62,531,444,222,fff,000,888,c00,00c,ff0,0cc,f0f", "roleC"},
        {"4", "5", "9", "Жрец", ": лечит союзников", ", посох", "0,c40,e94,fdb,a62,531,eee,aaa,fff,000,888,c00,00c,ff0,0cc,f0f", "roleM"},
        {"3", "5", "10", "Маг", ": магия стихий", ", жезл", "0,c40,e94,fdb,a62,531,24c,128,fff,000,888,c00,00c,ff0,0cc,f0f", "roleF"}
    };
    /**
     * One entry for each createTable row, in the same order.
     */
    public static byte[] roles = {0, 1, 2, 3, 4};
}
