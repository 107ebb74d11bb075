// Stand-in for mcMMO's com.gmail.nossr50.datatypes.skills.PrimarySkillType: the skills.
package com.gmail.nossr50.datatypes.skills;

public enum PrimarySkillType {
    ACROBATICS, ALCHEMY, ARCHERY, AXES, CROSSBOWS, EXCAVATION, FISHING, HERBALISM, MACES, MINING,
    REPAIR, SALVAGE, SMELTING, SWORDS, TAMING, TRIDENTS, UNARMED, WOODCUTTING
}
