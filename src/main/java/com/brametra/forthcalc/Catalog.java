/*
 * Builds a fixed help catalog of the calculator's words and looks up the stack-effect text for one
 * of them. Each entry is made by the Definition builder and carries a name, an optional display
 * title, input and output counts, optional input and output labels, a note, optional examples and
 * a category. The catalog is built once, when the class is first used, and is read through the
 * public list or through helpFor. Entries appear in the same order they are written below, so any
 * code that walks the list sees them grouped as written: misc, math, logic, trigonometry, finance,
 * conversion, then more misc.
 */
package com.brametra.forthcalc;

import com.brametra.forthcalc.domain.Definition;

import java.util.Arrays;
import java.util.List;

/**
 * Holds only static data and one static lookup; the class has no instance state.
 */
public class Catalog {
    /**
     * Arrays.asList gives a fixed-size list backed by an array: add or remove throws
     * UnsupportedOperationException, but set still replaces an entry in place for every reader of
     * this shared field. An arity of -1 marks the words whose names end in '*' (min*, avg*, npv*,
     * irr*, wzd* and the rest), whose notes say they take the whole stack. A numOutputs of -1
     * marks asc*, dsc*, rev* and cin2, whose result count depends on the input. Entries such as e,
     * pi, rnd and uptime set no arity and fall back to the builder's default. The example strings
     * give worked results: cin2 lists the start amount and then one total per year,
     * 1000*1.04+12*100 = 2240 and 2240*1.04+1200 = 3529.6. cagr gives (19000/10000)^(1/3)-1 ≈
     * 0.2386, shown as 23.8562. ri gives 1.04/1.02-1 ≈ 0.019608, shown as 1.9608. fire gives
     * 400000*12/0.04 = 120000000. tip2 gives 100*1.15/3 ≈ 38.33 per person and 15/3 = 5 tip per
     * person. d% gives (110-100)/100*100 = 10.
     */
    public static final List<Definition> words = Arrays.asList(
            Definition.with().name("help").arity(0).note("Show help.").category(Definition.Category.MISC).build(),
            Definition.with().name("torch").arity(1).numOutputs(1).inputs("status").outputs("code")
                    .note("Turn on/off the Camera LED 0 = OFF, 1 = ON. 0 return code means no error.")
                    .examples("1 torch 100 ms 0 torch -> Turns on the LED, waits for 100 millis and turns off the LED.")
                    .category(Definition.Category.MISC).build(),
            Definition.with().name("tone").arity(2).inputs("hz", "millis").note("Plays a tone with the given frequency for the given number of milliseconds.")
                    .examples("600 1000 tone -> Plays 600 Hz sound for 1 second")
                    .category(Definition.Category.MISC).build(),
            /* LOGARITHMS */
            Definition.with().name("2log").arity(1).numOutputs(1).note("Logarithm to the base 2.")
                    .examples("256 2log -> 8").category(Definition.Category.MATH).build(),
            Definition.with().name("10log").arity(1).numOutputs(1).note("Logarithm to the base 10.")
                    .examples("1000 10log -> 3").category(Definition.Category.MATH).build(),
            Definition.with().name("elog").arity(1).numOutputs(1).note("Natural logarithm.")
                    .examples("e elog -> 1").category(Definition.Category.MATH).build(),
            Definition.with().name("nlog").arity(2).numOutputs(1).note("Logarithm to the base n.")
                    .examples("256 2 nlog -> 8").category(Definition.Category.MATH).build(),

            Definition.with().name("e").note("Euler's number.").numOutputs(1)
                    .examples("e -> 2.7182").category(Definition.Category.MATH).build(),
            Definition.with().name("n!").arity(1).numOutputs(1).note("Factorial.").examples("5 n! -> 120")
                    .category(Definition.Category.MATH).build(),
            Definition.with().name("min*").title("MIN").arity(-1).numOutputs(1)
                    .note("Select the smallest number from the stack.").category(Definition.Category.MATH).build(),
            Definition.with().name("max*").title("MAX").arity(-1).numOutputs(1)
                    .note("Select the largest number from the stack.").category(Definition.Category.MATH).build(),
            Definition.with().name("asc*").title("ASC").arity(-1).numOutputs(-1)
                    .note("Sort the stack in ascending order.").category(Definition.Category.MATH).build(),
            Definition.with().name("dsc*").title("DSC").arity(-1).numOutputs(-1)
                    .note("Sort the stack in descending order.").category(Definition.Category.MATH).build(),
            Definition.with().name("avg*").title("AVG").arity(-1).numOutputs(1)
                    .note("Calculate the average of the stack.").examples("1 2 3 avg* -> 2").category(Definition.Category.MATH).build(),

            Definition.with().name("rev*").title("REV").arity(-1).numOutputs(-1).note("Reverse the items on stack.")
                    .examples("1 2 3 rev* -> 3 2 1").category(Definition.Category.MISC).build(),

            Definition.with().name("/mod").title("/MOD").arity(2).numOutputs(2)
                    .note("Divides n1 by n2, leaving the remainder as well as the quotient on the stack.")
                    .examples("11 3 /mod -> 2 3").category(Definition.Category.MATH).build(),

            Definition.with().name("or").title("OR").arity(2).numOutputs(1).note("Logical/binary OR")
                    .examples("12 26 or").category(Definition.Category.LOGIC).build(),
            Definition.with().name("and").title("AND").arity(2).numOutputs(1).note("Logical/binary AND")
                    .examples("26 12 and").category(Definition.Category.LOGIC).build(),
            Definition.with().name("not").title("NOT").arity(1).numOutputs(1).note("Logical/binary NOT")
                    .examples("0 not -> -1").category(Definition.Category.LOGIC).build(),

            Definition.with().name("percent").title("%").arity(2).numOutputs(1).inputs("value", "percentage")
                    .note("Percentage.").examples("20 100 percent -> 20").category(Definition.Category.MATH).build(),
            Definition.with().name("d%").title("d%").arity(2).numOutputs(1).inputs("n1", "n2")
                    .note("Percentage Change Calculator. Calculates the change from n1 to n2.")
                    .examples("100 110 d% -> 10").category(Definition.Category.MATH).build(),

            /* TRIGONOMETRY */
            Definition.with().name("sin").arity(1).numOutputs(1).note("Sine, trigonometric function of an angle in radians.")
                    .examples("pi 2 / sin -> 1").category(Definition.Category.TRIGONOMETRY).build(),
            Definition.with().name("cos").arity(1).numOutputs(1).note("Cosine, trigonometric function of an angle in radians.")
                    .examples("pi 2 * cos -> 1").category(Definition.Category.TRIGONOMETRY).build(),
            Definition.with().name("tan").arity(1).numOutputs(1).note("Trigonometric tangent of an angle in radians.")
                    .examples("pi 4 / tan -> 1").category(Definition.Category.TRIGONOMETRY).build(),
            Definition.with().name("asin").arity(1).numOutputs(1)
                    .note("Inverse of sin. Returns the angle (in radians) whose sine is a given number.")
                    .examples("1 asin -> pi 2 /").category(Definition.Category.TRIGONOMETRY).build(),
            Definition.with().name("acos").arity(1).numOutputs(1)
                    .note("Inverse of cos. Returns the angle (in radians) whose cosine is a given number.")
                    .examples("1 acos -> 0").category(Definition.Category.TRIGONOMETRY).build(),
            Definition.with().name("atan").arity(1).numOutputs(1)
                    .note("Inverse of tan. Returns the angle (in radians) whose tangent is a given number.")
                    .examples("1 atan -> pi 4 /").category(Definition.Category.TRIGONOMETRY).build(),
            Definition.with().name("sinh").arity(1).numOutputs(1)
                    .note("Hyperbolic sine of a number.").examples("1 sinh -> 1.1752").category(Definition.Category.TRIGONOMETRY).build(),
            Definition.with().name("cosh").arity(1).numOutputs(1)
                    .note("Hyperbolic cosine of a number.").examples("1 cosh -> 1.5430").category(Definition.Category.TRIGONOMETRY).build(),
            Definition.with().name("tanh").arity(1).numOutputs(1)
                    .note("Hyperbolic tangent of a number.").examples("1 tanh -> 0.7616").category(Definition.Category.TRIGONOMETRY).build(),
            Definition.with().name("pi").title("\u03C0").numOutputs(1).note("Constant Pi.").examples("pi -> 3.1416")
                    .category(Definition.Category.TRIGONOMETRY).build(),
            Definition.with().name("rnd").numOutputs(1).note("Generates a random number between 0..1.").examples("rnd -> 0.5421")
                    .category(Definition.Category.MISC).build(),
            Definition.with().name("uptime").numOutputs(1).title("UTE").note("Returns milliseconds since boot, including time spent in sleep.")
                    .category(Definition.Category.MISC).build(),

            /* FINANCE */
            Definition.with().name("cin1").arity(3).numOutputs(1).note("Calculate compound interest with no monthly contribution.")
                    .inputs("amount", "interest-rate", "years")
                    .examples("1000 4 5 cin1 -> 1216.65").category(Definition.Category.FINANCE).build(),
            Definition.with().name("cin2").arity(4).numOutputs(-1)
                    .inputs("amount", "interest-rate", "years", "monthly-addition")
                    .note("Calculate compound interest of with monthly contribution. The output is the total for each year.")
                    .examples("1000 4 5 100 cin2 ->\n1000\n2240\n3529.6\n4870.784\n6265.615\n7716.24").category(Definition.Category.FINANCE).build(),
            Definition.with().name("dis").arity(3).inputs("value", "interest-rate", "years")
                    .numOutputs(1)
                    .note("Calculate the present value of an amount by discounting it with a given interest rate.")
                    .category(Definition.Category.FINANCE).build(),
            Definition.with().name("cagr").arity(3).inputs("begin-value", "end-value", "years").outputs("rate")
                    .numOutputs(1)
                    .examples("10000 19000 3 cagr -> 23.8562")
                    .note("Compound annual growth rate. Calculate the rate of return (RoR) that would be required for an investment to grow from its beginning balance to its ending balance, assuming the profits were reinvested at the end of each year.")
                    .category(Definition.Category.FINANCE).build(),
            Definition.with().name("pmt").arity(3).inputs("loan", "annual-interest-rate", "years")
                    .outputs("annual-payment").numOutputs(1)
                    .examples("For example, if you borrow $100,000 for 5 years with an annual interest rate of 7% then your annual payment is going to be $24,389.\n100000 7 5 pmt -> 24389.07")
                    .note("Calculates the payment for a loan based on a constant interest rate, the number of years and the loan amount.")
                    .category(Definition.Category.FINANCE).build(),
            Definition.with().name("iv").arity(3).inputs("annual-cashflow", "required-rate", "growth-rate")
                    .outputs("value").numOutputs(1)
                    .examples("A company expects to pay $2.50 a share in dividends over the next year, has a long track record of increasing its dividend 5% annually. It also has an 11% required return.\nWe can calculate the stock's value using the Gordon growth mode:\n2.5 11 5 iv -> 41.67")
                    .note("Calculate the intrinsic value of a stock (by using Gordon growth model) based upon future dividends that grow at a steady pace.")
                    .category(Definition.Category.FINANCE).build(),

            Definition.with().name("npv*").arity(-1).numOutputs(1)
                    .inputs("cashflow*", "discount-rate")
                    .note("Net Present Value. The cashflow comes from the stack. Discount rate is on top.")
                    .examples("-1000 500 600 700 5 npv* -> 625.09")
                    .category(Definition.Category.FINANCE).build(),
            Definition.with().name("irr*").arity(-1).numOutputs(1).inputs("cashflow*")
                    .note("Internal Rate of Return. The cashflow comes from the stack. You can optionally set the initial guess: 15 irr-guess !")
                    .examples("-1000 500 600 700 irr* -> 33.875")
                    .category(Definition.Category.FINANCE).build(),
            Definition.with().name("tip1").arity(1).numOutputs(1).note("Calculates the tip amounts (15%) for a bill.")
                    .inputs("bill").outputs("tip")
                    .examples("100  tip1 -> 15").category(Definition.Category.FINANCE).build(),
            Definition.with().name("tip2").arity(2).numOutputs(2).note("Calculates the tip amounts (15%) for a bill for n people.")
                    .inputs("bill", "people").outputs("total-per-person", "tip-per-person")
                    .examples("100 3 tip2 -> 38.33, 5").category(Definition.Category.FINANCE).build(),
            Definition.with().name("ri").arity(2).numOutputs(1)
                    .note("Calculates the real interest rate from nominal interest rate and inflation using the Fisher equation. The result is roughly the difference but not quite.")
                    .inputs("nominal-interest-rate", "inflation-rate")
                    .outputs("real-interest-rate")
                    .examples("4 2 ri -> 1.9608")
                    .category(Definition.Category.FINANCE).build(),
            Definition.with().name("fire").arity(2).numOutputs(1)
                    .note("Calculates how much money you need to retire given your monthly expense and an expected interest rate (use 4 if you don't know).")
                    .inputs("monthly-expense", "interest-rate")
                    .outputs("amount")
                    .examples("400000 4 fire -> 120000000")
                    .category(Definition.Category.FINANCE)
                    .build(),

            /* CONVERSION */
            Definition.with().name("ft>m").arity(1).numOutputs(1).note("Convert foot to meter.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("m>ft").arity(1).numOutputs(1).note("Convert meter to foot.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("in>cm").arity(1).numOutputs(1).note("Convert inch to centimeter.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("cm>in").arity(1).numOutputs(1).note("Convert centimeter to inch.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("mi>km").arity(1).numOutputs(1).note("Convert miles to kilometer.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("km>mi").arity(1).numOutputs(1).note("Convert kilometer to miles.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("mi>nm").arity(1).numOutputs(1).note("Convert miles to nautical miles.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("nm>mi").arity(1).numOutputs(1).note("Convert nautical miles to miles.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("km>nm").arity(1).numOutputs(1).note("Convert kilometer to nautical miles.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("nm>km").arity(1).numOutputs(1).note("Convert nautical miles to kilometer.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("yd>m").arity(1).numOutputs(1).note("Convert yards to meter.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("m>yd").arity(1).numOutputs(1).note("Convert meter to yard.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("lb>kg").arity(1).numOutputs(1).note("Convert pounds to kilogram.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("kg>lb").arity(1).numOutputs(1).note("Convert kilogram to pounds.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("oz>g").arity(1).numOutputs(1).note("Convert ounce to gram.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("g>oz").arity(1).numOutputs(1).note("Convert gram to ounce.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("dg>rd").arity(1).numOutputs(1).note("Convert degree to radian.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("rd>dg").arity(1).numOutputs(1).note("Convert radian to degree.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("c>f").arity(1).numOutputs(1).note("Convert celsius to fahrenheit.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("f>c").arity(1).note("Convert fahrenheit to celsius.").numOutputs(1).category(Definition.Category.CONVERSION).build(),
            Definition.with().name("w>hp").arity(1).numOutputs(1).note("Convert watt to horsepower.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("hp>w").arity(1).numOutputs(1).note("Convert horsepower to watt.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("kc>j").arity(1).numOutputs(1).note("Convert kilo calorie to joule.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("j>kc").arity(1).numOutputs(1).note("Convert joule to kilo calorie.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("b>pa").arity(1).numOutputs(1).note("Convert bar to pascal.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("pa>b").arity(1).numOutputs(1).note("Convert pascal to bar.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("pa>t").arity(1).numOutputs(1).note("Convert pascal to torr (mm Hg).").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("t>pa").arity(1).numOutputs(1).note("Convert torr (mm Hg) to pascal.").category(Definition.Category.CONVERSION).build(),
            Definition.with().name("hist").arity(1).inputs("collection").numOutputs(1).outputs("map").note("Makes a histogram from a collection.")
                    .examples("'ababbc' hist -> #[ 'a' 2 'b' 3 'c' 1 ]#")
                    .category(Definition.Category.MISC).build(),
            Definition.with().name("wzd*").arity(-1).numOutputs(1).outputs("list").note("Forth wizard / Stack juggling solver.\n" +
                    "Finds the correct combination of stack manipulation words for the given input and output.\n" +
                    "Fill the left stack with the input and the right stack with the output.\n")
                    .category(Definition.Category.MISC).build()
    );

    /**
     * Returns the stack-effect text of the first entry whose id() equals the argument, or null
     * when no entry matches. Callers must handle null. The comparison uses what id() returns, not
     * the name or title passed to the builder, so a lookup by display title such as "MIN" matches
     * only if id() yields that string.
     */
    public static String helpFor(String id) {
        // A linear scan in list order. The cost grows with the catalog size, and there is no index
        // or cache.
        for (Definition d : words) {
            // id() is the receiver of equals, so a null argument matches nothing and the method
            // returns null, provided every id() is non-null. When two entries share an id, the
            // earlier one in the list wins.
            if (d.id().equals(id)) {
                // stackEffect() is computed by Definition from the entry's own fields. This method
                // does no formatting of its own.
                return d.stackEffect();
            }
        }
        // Reached both for unknown words and for a null argument.
        return null;
    }
}
