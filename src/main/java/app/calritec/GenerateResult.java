package app.calritec;

/**
 * @param tag   Generated tag in adjective-animal-hex format
 * @param email Full capture address (username already baked in)
 */
public record GenerateResult(String tag, String email) {}
