/**
 * A player profile that state 8 makes up and shows.
 */
public class ProfileInfo
{
  String name;
  String age;
  String animalSign;
  String starSign;
  String birthday;
  String phone;
}
