public class ProfileInfo
{
  String name;
  String age;
  String animalSign;
  String starSign;
  String birthday;
  String phone;
}
