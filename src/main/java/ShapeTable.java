/**
 * Adds an empty two-dimensional short table to SkillData's inherited constants.
 */
public interface ShapeTable extends SkillData
{
        short table[][] =
        {
        };
}
