/**
 * Declares no members, so implementing it adds nothing to provide.
 */
public interface SkillData
{
}
