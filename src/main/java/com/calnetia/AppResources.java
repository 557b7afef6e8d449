/*
 * Groups integer id constants into six nested holder classes, one per kind named by the class
 * (colors, dimensions, animations, strings, layouts, styles). Every field is a static final int
 * set from a literal, so javac inlines the value into each class that reads it, and changing a
 * value here has no effect on already-compiled callers until they are recompiled. Each holder's
 * values fall in their own numeric band, such as 21310341xx to 21310349xx for colors and
 * 21311653xx to 21311657xx for dimensions, so no value appears in two holders.
 */
package com.calnetia;

public final class AppResources {

    /**
     * Private and empty, so AppResources cannot be instantiated from outside; it serves only as an
     * enclosing scope for the nested holders.
     */
    private AppResources(){

    }

    /**
     * Nine color ids whose values are not contiguous, so a new entry's value cannot be worked out
     * by counting from a neighbour.
     */
    public static final class ColorIds {

        /**
         * Each holder repeats this private-constructor pattern, so none of them can be
         * instantiated from outside and only their static fields are used.
         */
        private ColorIds(){

        }

        /**
         * colorA at 2131034145 and colorB at 2131034219 sit far below the rest of this holder,
         * which starts at colorC 2131034884.
         */
        public static final int colorA = 2131034145;

        public static final int colorB = 2131034219;

        /**
         * colorC to colorE are consecutive, 2131034884 to 2131034886, after which colorF and
         * colorG each jump by 7, to 2131034893 and 2131034900.
         */
        public static final int colorC = 2131034884;

        public static final int colorD = 2131034885;

        public static final int colorE = 2131034886;

        public static final int colorF = 2131034893;

        public static final int colorG = 2131034900;

        /**
         * colorH is one past colorG, and colorI at 2131034906 is five past colorH.
         */
        public static final int colorH = 2131034901;
        public static final int colorI = 2131034906;

    }

    /**
     * Dimension ids in four layouts: an uppercase run dimenA to dimenZ, uppercase and lowercase
     * rows suffixed 0 to 3, a lowercase run without digits, and a short lowercase row suffixed 4.
     * Within DimenIds no two fields share a value, so a value identifies exactly one field.
     */
    public static final class DimenIds {

        private DimenIds(){

        }

        /**
         * dimenA to dimenZ are consecutive: dimenA is 2131165364, each next letter adds 1, and
         * dimenZ ends at 2131165389.
         */
        public static final int dimenA = 2131165364;

        public static final int dimenB = 2131165365;

        public static final int dimenC = 2131165366;

        public static final int dimenD = 2131165367;

        public static final int dimenE = 2131165368;

        public static final int dimenF = 2131165369;

        public static final int dimenG = 2131165370;

        public static final int dimenH = 2131165371;

        public static final int dimenI = 2131165372;

        public static final int dimenJ = 2131165373;

        public static final int dimenK = 2131165374;

        public static final int dimenL = 2131165375;

        public static final int dimenM = 2131165376;

        public static final int dimenN = 2131165377;

        public static final int dimenO = 2131165378;

        public static final int dimenP = 2131165379;

        public static final int dimenQ = 2131165380;

        public static final int dimenR = 2131165381;

        public static final int dimenS = 2131165382;

        public static final int dimenT = 2131165383;

        public static final int dimenU = 2131165384;

        public static final int dimenV = 2131165385;

        public static final int dimenW = 2131165386;

        public static final int dimenX = 2131165387;

        public static final int dimenY = 2131165388;

        public static final int dimenZ = 2131165389;

        /**
         * The digit rows alternate in blocks of 26: dimenLowerA0 starts at 2131165390, dimenA0 at
         * 2131165416, dimenLowerA1 at 2131165442, dimenA1 at 2131165468, and so on. As a result,
         * one letter's suffix 0 to 3 values step by 52: dimenA0 to dimenA3 end in 416, 468, 520
         * and 572.
         */
        public static final int dimenA0 = 2131165416;

        public static final int dimenA1 = 2131165468;

        public static final int dimenA2 = 2131165520;

        public static final int dimenA3 = 2131165572;

        /**
         * Moving one letter on adds 1 to each suffix, so dimenB0 is dimenA0 plus 1 and dimenB3 is
         * dimenA3 plus 1.
         */
        public static final int dimenB0 = 2131165417;

        public static final int dimenB1 = 2131165469;

        public static final int dimenB2 = 2131165521;

        public static final int dimenB3 = 2131165573;

        public static final int dimenC0 = 2131165418;

        public static final int dimenC1 = 2131165470;

        public static final int dimenC2 = 2131165522;

        public static final int dimenC3 = 2131165574;

        public static final int dimenD0 = 2131165419;

        public static final int dimenD1 = 2131165471;

        public static final int dimenD2 = 2131165523;

        public static final int dimenD3 = 2131165575;

        public static final int dimenE0 = 2131165420;

        public static final int dimenE1 = 2131165472;

        public static final int dimenE2 = 2131165524;

        public static final int dimenE3 = 2131165576;

        public static final int dimenF0 = 2131165421;

        public static final int dimenF1 = 2131165473;

        public static final int dimenF2 = 2131165525;

        public static final int dimenF3 = 2131165577;

        public static final int dimenG0 = 2131165422;

        public static final int dimenG1 = 2131165474;

        public static final int dimenG2 = 2131165526;

        public static final int dimenG3 = 2131165578;

        public static final int dimenH0 = 2131165423;

        public static final int dimenH1 = 2131165475;

        public static final int dimenH2 = 2131165527;

        public static final int dimenH3 = 2131165579;

        public static final int dimenI0 = 2131165424;

        public static final int dimenI1 = 2131165476;

        public static final int dimenI2 = 2131165528;

        public static final int dimenI3 = 2131165580;

        /**
         * Worked example of both steps: dimenJ0 is dimenA0 plus 9, 2131165425, and dimenJ1 to
         * dimenJ3 add 52 each, giving 2131165477, 2131165529 and 2131165581.
         */
        public static final int dimenJ0 = 2131165425;

        public static final int dimenJ1 = 2131165477;

        public static final int dimenJ2 = 2131165529;

        public static final int dimenJ3 = 2131165581;

        public static final int dimenK0 = 2131165426;

        public static final int dimenK1 = 2131165478;

        public static final int dimenK2 = 2131165530;

        public static final int dimenK3 = 2131165582;

        public static final int dimenL0 = 2131165427;

        public static final int dimenL1 = 2131165479;

        public static final int dimenL2 = 2131165531;

        public static final int dimenL3 = 2131165583;

        public static final int dimenM0 = 2131165428;

        public static final int dimenM1 = 2131165480;

        public static final int dimenM2 = 2131165532;

        public static final int dimenM3 = 2131165584;

        public static final int dimenN0 = 2131165429;

        public static final int dimenN1 = 2131165481;

        public static final int dimenN2 = 2131165533;

        public static final int dimenN3 = 2131165585;

        public static final int dimenO0 = 2131165430;

        public static final int dimenO1 = 2131165482;

        public static final int dimenO2 = 2131165534;

        public static final int dimenO3 = 2131165586;

        public static final int dimenP0 = 2131165431;

        public static final int dimenP1 = 2131165483;

        public static final int dimenP2 = 2131165535;

        public static final int dimenP3 = 2131165587;

        public static final int dimenQ0 = 2131165432;

        public static final int dimenQ1 = 2131165484;

        public static final int dimenQ2 = 2131165536;

        public static final int dimenQ3 = 2131165588;

        /**
         * dimenR0 is dimenA0 plus 17, 2131165433, and the 52-step puts dimenR3 at 2131165589.
         */
        public static final int dimenR0 = 2131165433;

        public static final int dimenR1 = 2131165485;

        public static final int dimenR2 = 2131165537;

        public static final int dimenR3 = 2131165589;

        public static final int dimenS0 = 2131165434;

        public static final int dimenS1 = 2131165486;

        public static final int dimenS2 = 2131165538;

        public static final int dimenS3 = 2131165590;

        public static final int dimenT0 = 2131165435;

        public static final int dimenT1 = 2131165487;

        public static final int dimenT2 = 2131165539;

        public static final int dimenT3 = 2131165591;

        public static final int dimenU0 = 2131165436;

        public static final int dimenU1 = 2131165488;

        public static final int dimenU2 = 2131165540;

        public static final int dimenU3 = 2131165592;

        public static final int dimenV0 = 2131165437;

        public static final int dimenV1 = 2131165489;

        public static final int dimenV2 = 2131165541;

        public static final int dimenV3 = 2131165593;

        public static final int dimenW0 = 2131165438;

        public static final int dimenW1 = 2131165490;

        public static final int dimenW2 = 2131165542;

        /**
         * The suffix-3 step breaks here: dimenV3 is 2131165593 but dimenW3 is 2131165596. dimenX3
         * and dimenY3 follow at 2131165597 and 2131165598, so these values cannot be computed from
         * dimenA3.
         */
        public static final int dimenW3 = 2131165596;

        public static final int dimenX0 = 2131165439;

        public static final int dimenX1 = 2131165491;

        public static final int dimenX2 = 2131165543;

        public static final int dimenX3 = 2131165597;

        public static final int dimenY0 = 2131165440;

        public static final int dimenY1 = 2131165492;

        public static final int dimenY2 = 2131165544;

        public static final int dimenY3 = 2131165598;

        public static final int dimenZ0 = 2131165441;

        public static final int dimenZ1 = 2131165493;

        public static final int dimenZ2 = 2131165545;

        /**
         * dimenZ3 jumps to 2131165610, well past dimenY3 at 2131165598.
         */
        public static final int dimenZ3 = 2131165610;

        /**
         * The lowercase run without digits starts irregularly: dimenLowerA and dimenLowerB are
         * 2131165306 and 2131165307, dimenLowerC is 2131165316 and dimenLowerD is 2131165336.
         * dimenLowerA is the smallest value in DimenIds.
         */
        public static final int dimenLowerA = 2131165306;

        public static final int dimenLowerB = 2131165307;

        public static final int dimenLowerC = 2131165316;

        public static final int dimenLowerD = 2131165336;

        /**
         * From dimenLowerE on, the run is consecutive, from 2131165342 up to dimenLowerZ at
         * 2131165363, one below dimenA.
         */
        public static final int dimenLowerE = 2131165342;

        public static final int dimenLowerF = 2131165343;

        public static final int dimenLowerG = 2131165344;

        public static final int dimenLowerH = 2131165345;

        public static final int dimenLowerI = 2131165346;

        public static final int dimenLowerJ = 2131165347;

        public static final int dimenLowerK = 2131165348;

        public static final int dimenLowerL = 2131165349;

        public static final int dimenLowerM = 2131165350;

        public static final int dimenLowerN = 2131165351;

        public static final int dimenLowerO = 2131165352;

        public static final int dimenLowerP = 2131165353;

        public static final int dimenLowerQ = 2131165354;

        public static final int dimenLowerR = 2131165355;

        public static final int dimenLowerS = 2131165356;

        public static final int dimenLowerT = 2131165357;

        public static final int dimenLowerU = 2131165358;

        public static final int dimenLowerV = 2131165359;

        public static final int dimenLowerW = 2131165360;

        public static final int dimenLowerX = 2131165361;

        public static final int dimenLowerY = 2131165362;

        public static final int dimenLowerZ = 2131165363;

        /**
         * The lowercase digit rows sit 26 below the matching uppercase ones: dimenLowerA0 at
         * 2131165390 is 26 below dimenA0, and dimenLowerA3 at 2131165546 is 26 below dimenA3.
         */
        public static final int dimenLowerA0 = 2131165390;

        public static final int dimenLowerA1 = 2131165442;

        public static final int dimenLowerA2 = 2131165494;

        public static final int dimenLowerA3 = 2131165546;

        public static final int dimenLowerB0 = 2131165391;

        public static final int dimenLowerB1 = 2131165443;

        public static final int dimenLowerB2 = 2131165495;

        public static final int dimenLowerB3 = 2131165547;

        public static final int dimenLowerC0 = 2131165392;

        public static final int dimenLowerC1 = 2131165444;

        public static final int dimenLowerC2 = 2131165496;

        public static final int dimenLowerC3 = 2131165548;

        public static final int dimenLowerD0 = 2131165393;

        public static final int dimenLowerD1 = 2131165445;

        public static final int dimenLowerD2 = 2131165497;

        public static final int dimenLowerD3 = 2131165549;

        public static final int dimenLowerE0 = 2131165394;

        public static final int dimenLowerE1 = 2131165446;

        public static final int dimenLowerE2 = 2131165498;

        public static final int dimenLowerE3 = 2131165550;

        public static final int dimenLowerF0 = 2131165395;

        public static final int dimenLowerF1 = 2131165447;

        public static final int dimenLowerF2 = 2131165499;

        public static final int dimenLowerF3 = 2131165551;

        public static final int dimenLowerG0 = 2131165396;

        public static final int dimenLowerG1 = 2131165448;

        public static final int dimenLowerG2 = 2131165500;

        public static final int dimenLowerG3 = 2131165552;

        public static final int dimenLowerH0 = 2131165397;

        public static final int dimenLowerH1 = 2131165449;

        public static final int dimenLowerH2 = 2131165501;

        public static final int dimenLowerH3 = 2131165553;

        public static final int dimenLowerI0 = 2131165398;

        public static final int dimenLowerI1 = 2131165450;

        public static final int dimenLowerI2 = 2131165502;

        public static final int dimenLowerI3 = 2131165554;

        public static final int dimenLowerJ0 = 2131165399;

        public static final int dimenLowerJ1 = 2131165451;

        public static final int dimenLowerJ2 = 2131165503;

        public static final int dimenLowerJ3 = 2131165555;

        public static final int dimenLowerK0 = 2131165400;

        public static final int dimenLowerK1 = 2131165452;

        public static final int dimenLowerK2 = 2131165504;

        public static final int dimenLowerK3 = 2131165556;

        public static final int dimenLowerL0 = 2131165401;

        public static final int dimenLowerL1 = 2131165453;

        public static final int dimenLowerL2 = 2131165505;

        public static final int dimenLowerL3 = 2131165557;

        public static final int dimenLowerM0 = 2131165402;

        public static final int dimenLowerM1 = 2131165454;

        public static final int dimenLowerM2 = 2131165506;

        public static final int dimenLowerM3 = 2131165558;

        /**
         * dimenLowerN0 to dimenLowerN3 are 2131165403, 2131165455, 2131165507 and 2131165559:
         * dimenLowerA0 plus 13, then steps of 52.
         */
        public static final int dimenLowerN0 = 2131165403;

        public static final int dimenLowerN1 = 2131165455;

        public static final int dimenLowerN2 = 2131165507;

        public static final int dimenLowerN3 = 2131165559;

        public static final int dimenLowerO0 = 2131165404;

        public static final int dimenLowerO1 = 2131165456;

        public static final int dimenLowerO2 = 2131165508;

        public static final int dimenLowerO3 = 2131165560;

        public static final int dimenLowerP0 = 2131165405;

        public static final int dimenLowerP1 = 2131165457;

        public static final int dimenLowerP2 = 2131165509;

        public static final int dimenLowerP3 = 2131165561;

        public static final int dimenLowerQ0 = 2131165406;

        public static final int dimenLowerQ1 = 2131165458;

        public static final int dimenLowerQ2 = 2131165510;

        public static final int dimenLowerQ3 = 2131165562;

        public static final int dimenLowerR0 = 2131165407;

        public static final int dimenLowerR1 = 2131165459;

        public static final int dimenLowerR2 = 2131165511;

        public static final int dimenLowerR3 = 2131165563;

        public static final int dimenLowerS0 = 2131165408;

        public static final int dimenLowerS1 = 2131165460;

        public static final int dimenLowerS2 = 2131165512;

        public static final int dimenLowerS3 = 2131165564;

        public static final int dimenLowerT0 = 2131165409;

        public static final int dimenLowerT1 = 2131165461;

        public static final int dimenLowerT2 = 2131165513;

        public static final int dimenLowerT3 = 2131165565;

        public static final int dimenLowerU0 = 2131165410;

        public static final int dimenLowerU1 = 2131165462;

        public static final int dimenLowerU2 = 2131165514;

        public static final int dimenLowerU3 = 2131165566;

        public static final int dimenLowerV0 = 2131165411;

        public static final int dimenLowerV1 = 2131165463;

        public static final int dimenLowerV2 = 2131165515;

        public static final int dimenLowerV3 = 2131165567;

        /**
         * Unlike dimenW3, the lowercase W row keeps the 52-step: 2131165412, 2131165464,
         * 2131165516, 2131165568, and the lowercase suffix-3 row ends with dimenLowerZ3 at
         * 2131165571, just below dimenA3.
         */
        public static final int dimenLowerW0 = 2131165412;

        public static final int dimenLowerW1 = 2131165464;

        public static final int dimenLowerW2 = 2131165516;

        public static final int dimenLowerW3 = 2131165568;

        public static final int dimenLowerX0 = 2131165413;

        public static final int dimenLowerX1 = 2131165465;

        public static final int dimenLowerX2 = 2131165517;

        public static final int dimenLowerX3 = 2131165569;

        public static final int dimenLowerY0 = 2131165414;

        public static final int dimenLowerY1 = 2131165466;

        public static final int dimenLowerY2 = 2131165518;

        public static final int dimenLowerY3 = 2131165570;

        public static final int dimenLowerZ0 = 2131165415;

        public static final int dimenLowerZ1 = 2131165467;

        public static final int dimenLowerZ2 = 2131165519;

        public static final int dimenLowerZ3 = 2131165571;

        public static final int dimenLowerA4 = 2131165611;

        public static final int dimenLowerB4 = 2131165620;

        public static final int dimenLowerC4 = 2131165621;

        public static final int dimenLowerD4 = 2131165623;

        public static final int dimenLowerE4 = 2131165624;

        public static final int dimenLowerF4 = 2131165697;

        public static final int dimenLowerG4 = 2131165698;

        public static final int dimenLowerH4 = 2131165702;

        /**
         * At 2131165703, dimenLowerI4 is the largest value in DimenIds.
         */
        public static final int dimenLowerI4 = 2131165703;
    }

    /**
     * Three animation ids, consecutive from 2131558400 to 2131558402.
     */
    public static final class AnimIds {

        private AnimIds(){

        }

        public static final int animA = 2131558400;

        public static final int animB = 2131558401;

        public static final int animC = 2131558402;

    }

    /**
     * Nine string ids: stringC to stringH are consecutive, 2131755085 to 2131755090, while
     * stringA, stringB and stringI stand apart.
     */
    public static final class StringIds {

        private StringIds(){

        }

        public static final int stringA = 2131755036;

        public static final int stringB = 2131755078;

        public static final int stringC = 2131755085;

        public static final int stringD = 2131755086;

        public static final int stringE = 2131755087;

        public static final int stringF = 2131755088;

        public static final int stringG = 2131755089;

        public static final int stringH = 2131755090;

        /**
         * stringI at 2131755205 lies 115 above stringH.
         */
        public static final int stringI = 2131755205;

    }

    /**
     * Holds a single layout id.
     */
    public static final class LayoutIds {

        private LayoutIds(){

        }

        public static final int layoutA = 2131821177;

    }

    /**
     * Two style ids, 2131951616 and 2131951618; the value between them is not used by either
     * field.
     */
    public static final class StyleIds {

        private StyleIds(){

        }

        public static final int styleA = 2131951616;

        public static final int styleB = 2131951618;
    }
}
