// Checks a date (MMDDYYYY, or in the pattern given) and a time (hhmmss) with Validator.
// java -cp target/classes examples/ValidatorExample.java <date> <time> [date-pattern]
public class ValidatorExample {
    public static void main(String[] args) {
        boolean date = args.length > 2 ? Validator.isValidDate(args[0], args[2]) : Validator.isValidDate(args[0]);
        System.out.println(args[0] + (date ? " is" : " is not") + " a valid date");
        System.out.println(args[1] + (Validator.isValidTime(args[1]) ? " is" : " is not") + " a valid time");
    }
}
